package bletest.ruicher.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.StandInService;

/**
 * Shared by the tests: the stand-in service, and waiting for work done on other threads.
 */
public class TestSupport {

    public static final String PASSWORD = "test-password";

    /**
     * Starts the stand-in service on a free port, started with the appKey/appSecret pair that
     * ConfigWifiActivity sends, and points the app and the set-up SDK at it.
     */
    public static StandInService startService() throws Exception {
        StandInService service = new StandInService(0, PASSWORD, "YOUR_APP_KEY", "YOUR_APP_SECRET",
                "stubs/standin/devices.csv");
        System.setProperty("core.http.base", "http://127.0.0.1:" + service.port());
        System.setProperty("ezviz.ap.url", "http://127.0.0.1:" + service.port() + "/ap/config");
        return service;
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * The BLE module's side of a link, played through Robolectric's shadows: one service with a
     * writable and a notifying characteristic.
     */
    public static class BleModule {
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothDevice device;
        BluetoothGatt gatt;

        public BleModule(String mac) {
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            device = adapter.getRemoteDevice(mac);
        }

        /** Accepts the app's latest GATT connection. */
        public void accept() {
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            gatt = gatts.get(gatts.size() - 1);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Sends each packet as one notification. */
        public void send(byte[]... packets) {
            for (byte[] packet : packets) {
                notify.setValue(packet);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        public byte[] received() {
            return shadowOf(gatt).getLatestWrittenBytes();
        }

        public void drop() {
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** Clicks the view and runs what the click posted to the main thread. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }
}
