/*
 * Runs one BLE link for the app. connectLeDevice opens a GATT connection, and gattCallback then
 * starts service discovery, picks the characteristic sendMsg writes to, enables notifications and
 * forwards incoming values. breakOff disconnects, and the disconnect event closes the GATT and
 * clears the link state. Callbacks tied to the GATT go through post onto the main looper. The
 * receiver that init registers reports adapter power changes on the main thread directly.
 * getmBtAdapter returns null until init has run.
 */
package bletest.ruicher.com;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙 BLE 连接：连接设备，订阅它的通知特征，向它的可写特征发送数据。
 * 所有回调都在主线程执行，回调对象是最后一次 setBTUtilListener 且尚未移除的界面。
 */
public class BleUtil {

    /**
     * 标准的客户端特征配置描述符，写入后设备才发送通知
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static so other classes can read the link state without the instance; it is set true on a
     * successful connect and false on any disconnect or when a new instance is made.
     */
    public static boolean isConnected = false;

    /**
     * Replaced when a different application context is passed, so only the latest instance is
     * current.
     */
    private static BleUtil instance;

    private final Context mContext;
    /**
     * Bound to the main looper, so listener calls that post makes from GATT threads run on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BTUtilListener mListener;
    private BluetoothAdapter mBtAdapter;
    private BluetoothGatt mGatt;
    private BluetoothDevice mCurDevice;
    /**
     * Set in onServicesDiscovered and cleared on disconnect, so sendMsg works only between service
     * discovery and disconnect.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Kept per instance, so a repeated init on the same instance registers no second receiver.
     */
    private boolean receiverRegistered = false;

    public interface BTUtilListener {
        void onLeScanStart();

        void onLeScanStop();

        void onLeScanDevices(List<BluetoothDevice> listDevice);

        void onConnected(BluetoothDevice mCurDevice);

        void onDisConnected(BluetoothDevice mCurDevice);

        void onConnecting(BluetoothDevice mCurDevice);

        void onDisConnecting(BluetoothDevice mCurDevice);

        void onStrength(int strength);

        void onModel(int model);

        void receiveMsg(byte[] bytesMsg);

        void stateOff();

        void stateTurningOff();

        void stateOn();

        void stateTurningOn();
    }

    private BleUtil(Context context) {
        mContext = context;
        isConnected = false;
    }

    /**
     * 每个应用一个实例
     */
    public static synchronized BleUtil getInstance(Context context) {
        // The instance holds the application context, never an Activity; it is rebuilt only when
        // the application context itself differs.
        if (instance == null || instance.mContext != context.getApplicationContext()) {
            instance = new BleUtil(context.getApplicationContext());
        }
        return instance;
    }

    public void setBTUtilListener(BTUtilListener listener) {
        mListener = listener;
    }

    /**
     * 界面销毁时调用：它若仍是回调对象，就不再回调它
     */
    public void removeBTUtilListener(BTUtilListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    public BluetoothAdapter getmBtAdapter() {
        return mBtAdapter;
    }

    /**
     * 取默认蓝牙适配器，并监听它的开关状态
     */
    public void init() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!receiverRegistered) {
            mContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (mListener == null) {
                        return;
                    }
                    // ERROR is the default for a missing extra and matches no case, so such
                    // intents are ignored.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        case BluetoothAdapter.STATE_OFF:
                            mListener.stateOff();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            mListener.stateTurningOff();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            mListener.stateOn();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            mListener.stateTurningOn();
                            break;
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            receiverRegistered = true;
        }
    }

    public void connectLeDevice(BluetoothDevice device) {
        mCurDevice = device;
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onConnecting(mCurDevice);
            }
        });
        // autoConnect false asks for a direct connection now. Results arrive in gattCallback,
        // which reports them with the mCurDevice set above.
        mGatt = device.connectGatt(mContext, false, gattCallback);
    }

    public void sendMsg(byte[] msg) {
        writeCharacteristic.setValue(msg);
        mGatt.writeCharacteristic(writeCharacteristic);
    }

    public void breakOff() {
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisConnecting(mCurDevice);
            }
        });
        // With no open GATT only the disconnecting callback is sent; onDisConnected comes from
        // gattCallback once a disconnect completes.
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    private void post(final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 回调对象可能在投递之后才移除
                if (mListener != null) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * The Bluetooth stack calls this on its own threads, so it reaches the listener only through
     * post.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConnected(mCurDevice);
                    }
                });
                // Discovery runs after the connect; its outcome arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isConnected = false;
                writeCharacteristic = null;
                gatt.close();
                // Only the current GATT is cleared, because this callback may come from an older
                // connection that a later connectLeDevice replaced.
                if (gatt == mGatt) {
                    mGatt = null;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onDisConnected(mCurDevice);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // 设备的特征按属性选取：第一个可写的用于发送，第一个可通知的用于接收
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    // Across all services in order, the first characteristic with write or
                    // write-without-response is kept and later ones are ignored.
                    if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = characteristic;
                    }
                    // The descriptor write is skipped when setCharacteristicNotification fails or
                    // the characteristic has no 0x2902 descriptor.
                    if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0
                            && gatt.setCharacteristicNotification(characteristic, true)) {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The characteristic object is reused for later values, so its bytes are copied now,
            // before the posted callback runs.
            final byte[] value = characteristic.getValue().clone();
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.receiveMsg(value);
                }
            });
        }
    };
}
