/*
 * Drives one BLE device from a single screen. Target fields are filled from saved preferences or a
 * scanned code, the connection goes through the shared BleUtil helper, commands are packed with
 * HandlerBleMsg, and the returned state is shown. init registers this activity as the helper's
 * listener, so the connection, adapter-state and receive callbacks below all update the same
 * buttons and text views. Incoming packets are reassembled across calls in bleMsg and pos before
 * being parsed. A successful connection writes the mac, ZigBee mac and class back to preferences,
 * which init reloads on the next launch.
 */
package bletest.ruicher.com;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bletest.ruicher.com.util.LsToast;
import bletest.ruicher.com.util.PreferenceUtil;
import bletest.ruicher.com.util.StringUtil;
import bletest.ruicher.com.zbar.CaptureActivity;

import com.ixrelix.core.utils.LogUtils;
import com.ruicher.HandlerBleMsg;

import java.util.List;

public class MainActivityOld extends Activity implements BleUtil.BTUtilListener {

    private static String TAG = "BleTest";
    /**
     * Set to the most recently created instance in onCreate and returned by getThis; mContext is
     * assigned that same activity.
     */
    private static MainActivityOld mainActivity;

    public static MainActivityOld getThis() {
        return mainActivity;
    }

    private HandlerBleMsg handlerMsg;
    private EditText scanContentEdit, editTextClass, editTextKey, editTextZigBee, editTextState, editTextTime;
    private Button btnSend, btnBle, btnBleBreak, testBtn;
    private TextView sendLenText, recLenText;
    private BluetoothDevice curBluetoothDevice;
    private BleUtil bleUtil;
    private String bluetoothMac;
    public static Context mContext;

    /**
     * Passed when launching the scanner, but onActivityResult does not compare against it, so any
     * returning intent that carries a result extra is handled.
     */
    private static final int REQUEST_CODE_SCAN = 0;

    /**
     * closeTime and waitCloseBle are read or written only by testBtn.
     */
    private long closeTime = 0;
    private boolean waitCloseBle = false;
    /**
     * Reassembly state kept between receiveMsg calls. bleMsg is sized from a start packet's length
     * byte and pos is the next write index; a message is complete when pos reaches bleMsg.length.
     */
    private byte[] bleMsg = null;
    private int pos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_old);
        mainActivity = this;
        scanContentEdit = findViewById(R.id.scan_content_text);
        editTextClass = findViewById(R.id.scan_content_class);
        editTextKey = findViewById(R.id.scan_content_key);
        editTextZigBee = findViewById(R.id.scan_content_zigbee);
        editTextState = findViewById(R.id.scan_content_status);
        btnBle = findViewById(R.id.bluetooth_btn);
        btnBleBreak = findViewById(R.id.bluetooth_btn_break);
        btnSend = findViewById(R.id.bluetooth_send);
        sendLenText = findViewById(R.id.sendLenText);
        recLenText = findViewById(R.id.recLenText);
        editTextTime = findViewById(R.id.scan_content_time);
        testBtn = findViewById(R.id.test_btn);
        mContext = this;
        // init runs only when the ABI is not x86, so on x86 bleUtil and handlerMsg stay null and
        // no fields are restored from preferences.
        if (!"x86".equalsIgnoreCase(Build.CPU_ABI)) {
            init();
        }
    }

    @Override
    protected void onDestroy() {
        // The BLE helper outlives this screen, so it stops calling it back.
        BleUtil.getInstance(this).removeBTUtilListener(this);
        super.onDestroy();
    }

    private void init() {
        bleUtil = BleUtil.getInstance(this);
        bleUtil.setBTUtilListener(this);
        bleUtil.init();
        // Restores the values persisted by onConnected. sendCmd only requires bluetoothMac to be
        // non-empty, so a saved mac satisfies that check before any new connect.
        bluetoothMac = PreferenceUtil.getString("bluetoothMac");
        scanContentEdit.setText(bluetoothMac);
        editTextZigBee.setText(PreferenceUtil.getString("ZigBeeMac"));
        editTextClass.setText(PreferenceUtil.getString("class"));
        handlerMsg = new HandlerBleMsg();
        btnSend.setText(btnSend.getText().toString() + "(v" + handlerMsg.GetVersion() + ")");
    }

    /**
     * Dispatches on the clicked view's id; an id not listed here does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lan_san_btn:
                startActivity(new Intent(this, LANActivity.class));
                break;
            case R.id.scan_btn:
                // Permission is requested with code 1, which onRequestPermissionsResult matches
                // before opening the scanner; when it is already granted the scanner opens at
                // once.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission
                        .CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    goScan();
                }
                break;
            case R.id.bluetooth_btn:
                connect();
                break;
            case R.id.bluetooth_btn_break:
                disConnect();
                break;
            case R.id.bluetooth_send:
                sendCmd();
                break;
            case R.id.config_wifi_btn:
                startActivity(new Intent(this, ConfigWifiActivity.class));
                break;
            case R.id.yuzhi_btn:
                Intent intent = new Intent();
                intent.setClass(this, MainActivityYuzhi.class);
                startActivity(intent);
                break;
            case R.id.test_btn:
                LsToast.show("已停用");
                break;
            case R.id.web_query_btn:
                if (!StringUtil.isEmpty(editTextZigBee)) {
                    Intent i = new Intent();
                    i.setClass(this, WebActivity.class);
                    i.putExtra("mac", editTextZigBee.getText().toString());
                    startActivity(i);
                } else {
                    LsToast.show("ZigBee mac不能为空");
                }
                break;
        }
    }

    /**
     * Fills fixed test values, then sends a command when connected, or connects when not connected
     * and no close is pending.
     */
    private void testBtn() {
        editTextClass.setText("203");
        editTextZigBee.setText("00124B001B577DE8");
        scanContentEdit.setText("90:E2:02:84:C1:5C");
        if (BleUtil.isConnected) {
            editTextKey.setText("1");
            editTextState.setText("0");
            editTextTime.setText("30");
            closeTime = System.currentTimeMillis();
            LogUtils.e(TAG, System.currentTimeMillis() + "发送关闭指令");
            sendCmd();
        } else if (!waitCloseBle) {
            connect();
        }
    }

    private void goScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    /**
     * Exceptions from breakOff are only printed; button labels and enabled states change only
     * through the listener callbacks, not here.
     */
    private void disConnect() {
        try {
            bleUtil.breakOff();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mac is re-read from the edit field on every call, so editing the field changes the
     * target; an existing connection is broken first.
     */
    private void connect() {
        try {
            if (BleUtil.isConnected) {
                bleUtil.breakOff();
            }
            bluetoothMac = scanContentEdit.getText().toString().trim();
            // getRemoteDevice on a Bluetooth adapter throws IllegalArgumentException for a
            // malformed address, such as one without colons, which lands in the catch below and
            // shows the invalid-address toast.
            curBluetoothDevice = bleUtil.getmBtAdapter().getRemoteDevice(bluetoothMac);
            if (curBluetoothDevice != null) {
                bleUtil.connectLeDevice(curBluetoothDevice);
            } else {
                LsToast.show("curBluetoothDevice = null 了");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LsToast.show("无效的设备蓝牙地址");
        }
    }

    /**
     * Only the class, ZigBee mac, key and the bluetoothMac field are checked for emptiness. An
     * empty state or time field fails Integer.parseInt, and the exception text appears in
     * sendLenText through the catch.
     */
    private void sendCmd() {
        if (!StringUtil.isEmpty(editTextClass) && !StringUtil.isEmpty(editTextZigBee) && !StringUtil.isEmpty
                (editTextKey) && !StringUtil.isEmpty(bluetoothMac)) {
            try {
                int _type = Integer.parseInt(editTextClass.getText().toString().trim());
                String zigBeeMac = editTextZigBee.getText().toString().trim();
                // Two hex characters make each byte: "00124B001B577DE8" gives 8 bytes, 00 12 4B 00
                // 1B 57 7D E8. With an odd length the integer division drops the last character,
                // and a non-hex pair throws NumberFormatException.
                byte[] _mac = new byte[zigBeeMac.length() / 2];
                for (int i = 0, j = 0; i < _mac.length; i++) {
                    _mac[i] = (byte) Integer.parseInt(zigBeeMac.charAt(j++) + "" + zigBeeMac.charAt(j++), 16);
                }
                Log.e(TAG, "_mac = " + _mac);
                int _cmdKey = Integer.parseInt(editTextKey.getText().toString().trim());
                int _state = Integer.parseInt(editTextState.getText().toString().trim());
                int _timeBuf = Integer.parseInt(editTextTime.getText().toString().trim());
                // PackHardwareBleData writes into this 256-byte buffer and returns the frame
                // length, or a value from 0 down to -3 on failure; only the first sendLen bytes
                // are copied out and sent.
                byte[] _sendData = new byte[256];
                int sendLen = handlerMsg.PackHardwareBleData(_type, _mac, _cmdKey, _state, _timeBuf, _sendData);
                if (sendLen < 1) {
                    // A code below -3 matches no case and leaves the previous text in place.
                    switch (sendLen) {
                        case 0:
                            sendLenText.setText("序列化数据失败");
                            break;
                        case -1:
                            sendLenText.setText("设备类型错误");
                            break;
                        case -2:
                            sendLenText.setText("控制命令错误");
                            break;
                        case -3:
                            sendLenText.setText("控制命令长度错误");
                            break;
                    }
                } else {
                    byte[] msg = new byte[sendLen];
                    System.arraycopy(_sendData, 0, msg, 0, sendLen);
                    String sendDataStr = Byte2HexStr(msg);
                    System.out.println(sendDataStr);
                    sendLenText.setText(sendDataStr);
                    bleUtil.sendMsg(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendLenText.setText("出错：" + e.getLocalizedMessage());
            }
        } else {
            LsToast.show("mac,zigBeeMac,key,cmd均不能为空");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, which happens when the request is interrupted, is treated
                // as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goScan();
                } else {
                    Toast.makeText(this, "你拒绝了权限申请，可能无法打开相机扫码哟！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity is handled, not only the scanner, as long as it sets a result
        // extra.
        if (data != null && data.hasExtra("result")) {
            String result = data.getStringExtra("result");
            if (!StringUtil.isEmpty(result)) {
                // Results starting with ys are forwarded whole to ConfigWifiActivity as its data
                // extra.
                if (result.startsWith("ys")) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ConfigWifiActivity.class);
                    intent.putExtra("data", result);
                    startActivity(intent);
                } else {
                    try {
                        // RC results are pipe-separated. Field 1 is the type, field 3 the ZigBee
                        // mac and field 4 the Bluetooth mac. With fewer than five fields the macs
                        // are left as they are, and the class is still filled in.
                        String[] rs = result.split("\\|");
                        if (rs[0].equals("RC")) {
                            if (rs.length > 4 && !StringUtil.isEmpty(rs[4])) {
                                String bmc = rs[4];
                                // Only a twelve-character mac is accepted, regrouped in pairs with
                                // colons, so "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF". The
                                // ZigBee field is updated only in this branch.
                                if (bmc.length() == "60640591643B".length()) {
                                    bluetoothMac = "";
                                    bluetoothMac += bmc.charAt(0) + "" + bmc.charAt(1) + ":";
                                    bluetoothMac += bmc.charAt(2) + "" + bmc.charAt(3) + ":";
                                    bluetoothMac += bmc.charAt(4) + "" + bmc.charAt(5) + ":";
                                    bluetoothMac += bmc.charAt(6) + "" + bmc.charAt(7) + ":";
                                    bluetoothMac += bmc.charAt(8) + "" + bmc.charAt(9) + ":";
                                    bluetoothMac += bmc.charAt(10) + "" + bmc.charAt(11);
                                    scanContentEdit.setText(bluetoothMac);
                                    editTextZigBee.setText(rs[3]);
                                }
                            }
                            // Unknown type names leave the class field unchanged; a result with no
                            // second field throws here and is swallowed by the catch below.
                            switch (rs[1]) {
                                case "DPM":
                                    editTextClass.setText("203");
                                    break;
                                case "RPM":
                                    editTextClass.setText("222");
                                    break;
                                case "CLS":
                                    editTextClass.setText("241");
                                    break;
                                case "SWITCH":
                                    editTextClass.setText("11");
                                    break;
                                case "JGQGJ":
                                    editTextClass.setText("251");
                                    break;
                            }
                        } else {
                            // A result that is not RC is taken as a Bluetooth mac and placed in
                            // the field that connect reads.
                            scanContentEdit.setText(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * byte[]转16进制字符串
     */
    private static String Byte2HexStr(byte[] dataByte) {
        String strTmp;
        StringBuilder strBld = new StringBuilder("");
        for (int n = 0; n < dataByte.length; n++) {
            // Masking with 0xFF stops sign extension, so (byte) 0xFF prints ff rather than
            // ffffffff, and single digits are zero-padded. For {0x0A, (byte) 0xFF} the result is
            // "0A FF", upper-cased, with the trailing space trimmed.
            strTmp = Integer.toHexString(dataByte[n] & 0xFF);
            strBld.append((strTmp.length() == 1) ? "0" + strTmp : strTmp);
            strBld.append(" ");
        }
        return strBld.toString().toUpperCase().trim();
    }

    @Override
    public void onLeScanStart() {
        btnBle.setText("开始扫描");
    }

    @Override
    public void onLeScanStop() {
        btnBle.setText("停止扫描");
    }

    @Override
    public void onLeScanDevices(List<BluetoothDevice> listDevice) {

    }

    @Override
    public void onConnected(BluetoothDevice mCurDevice) {
        btnBle.setText("蓝牙已连接");
        // bluetoothMac here is the value connect read, while the ZigBee mac and class are taken
        // from their fields at the moment the connection completes.
        PreferenceUtil.putString("bluetoothMac", bluetoothMac);
        PreferenceUtil.putString("ZigBeeMac", editTextZigBee.getText().toString().trim());
        PreferenceUtil.putString("class", editTextClass.getText().toString().trim());
        // The send and disconnect buttons are enabled only between onConnected and onDisConnected.
        btnSend.setEnabled(true);
        btnBleBreak.setEnabled(true);
    }

    @Override
    public void onDisConnected(BluetoothDevice mCurDevice) {
        btnBle.setText("连接蓝牙");
        btnSend.setEnabled(false);
        btnBleBreak.setEnabled(false);
        LogUtils.e(TAG, System.currentTimeMillis() + "蓝牙已经断开连接");
    }

    @Override
    public void onConnecting(BluetoothDevice mCurDevice) {
        btnBle.setText("蓝牙连接中……");
    }

    @Override
    public void onDisConnecting(BluetoothDevice mCurDevice) {
        btnBle.setText("蓝牙断开中……");
    }

    @Override
    public void onStrength(int strength) {

    }

    @Override
    public void onModel(int model) {

    }

    /**
     * Decodes one reassembled message. The state bytes are parsed into a 256-byte buffer; on
     * success the same input is parsed again as JSON into a 1024-byte buffer, and both are shown
     * together, hex first.
     */
    private void receiveData(byte[] bytes) {
        byte[] stateData = new byte[256];
        int dataLen = handlerMsg.ParseHardwareBleData(bytes, bytes.length, stateData);
        if (dataLen > 0) {
            byte[] msg = new byte[dataLen];
            System.arraycopy(stateData, 0, msg, 0, dataLen);
            String stateDataStr = Byte2HexStr(msg);
            byte[] stateDataJson = new byte[1024];
            int dataLenJson = handlerMsg.ParseHardwareBleDataJson(bytes, bytes.length, stateDataJson);
            // A negative JSON length makes this allocation throw, and the exception reaches the
            // catch in receiveMsg.
            byte[] msgJson = new byte[dataLenJson];
            System.arraycopy(stateDataJson, 0, msgJson, 0, dataLenJson);
            String jsonData = new String(msgJson);
            recLenText.setText(stateDataStr + jsonData);
        } else {
            // Codes below -5 match no case and leave the old text in place.
            switch (dataLen) {
                case 0:
                    recLenText.setText("解析数据失败");
                    break;
                case -1:
                    recLenText.setText("接收数据缓存溢出");
                    break;
                case -2:
                    recLenText.setText("数据长度错误");
                    break;
                case -3:
                    recLenText.setText("设备类型错误");
                    break;
                case -4:
                    recLenText.setText("校验失败");
                    break;
                case -5:
                    recLenText.setText("消息类型错误");
                    break;
            }
        }
    }


    @Override
    public void receiveMsg(byte[] bytesMsg) {
        Log.e(TAG, "蓝牙回传bytes = " + StringUtil.bytesToHexString(bytesMsg));
        boolean isOk = false;
        try {
            byte b;
            byte[] clazzByte = new byte[]{bytesMsg[1], bytesMsg[2], 0x00, 0x00};
            int clazz = StringUtil.bytesToInt(clazzByte, 0);
            Log.e(TAG, "clazz = " + clazz);
            // A packet starting with the expected class begins a new message; others continue the pending one
            if (clazz == Integer.parseInt(editTextClass.getText().toString().trim())) {
                // Masking reads the length unsigned, so 0x80 gives 128 rather than -128.
                int len = bytesMsg[0] & 0xff;
                // For example, a 20-byte message split into packets of 12 and 8 bytes: the first
                // packet allocates 20 bytes and fills 12, and the second fills the last 8 and
                // completes the message.
                bleMsg = new byte[len];
                pos = 0;
                // The break drops any bytes beyond the declared length, so a packet longer than
                // len never writes past bleMsg.
                for (int i = 0, length = bytesMsg.length; i < length; i++) {
                    b = bytesMsg[i];
                    bleMsg[pos] = b;
                    pos++;
                    if (pos == bleMsg.length) {
                        isOk = true;
                        break;
                    }
                }
            } else {
                // Continuation bytes need a pending buffer. When there is none yet, or it is
                // already full, the write throws and the catch below discards the packet.
                for (int i = 0, length = bytesMsg.length; i < length; i++) {
                    b = bytesMsg[i];
                    bleMsg[pos] = b;
                    pos++;
                    if (pos == bleMsg.length) {
                        isOk = true;
                        break;
                    }
                }
            }
            // isOk turns true only on the packet that fills the buffer, so receiveData runs once
            // per message.
            if (isOk) {
                Log.e(TAG, "蓝牙回传拼包后 = " + StringUtil.bytesToHexString(bleMsg));
                receiveData(bleMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These Bluetooth adapter state callbacks from the helper only relabel the connect button.
     */
    @Override
    public void stateOff() {
        btnBle.setText("蓝牙已关闭");
    }

    @Override
    public void stateTurningOff() {
        btnBle.setText("蓝牙正在关闭……");
    }

    @Override
    public void stateOn() {
        btnBle.setText("蓝牙已开启");
    }

    @Override
    public void stateTurningOn() {
        btnBle.setText("蓝牙正在开启……");
    }
}
