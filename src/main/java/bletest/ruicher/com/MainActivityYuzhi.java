/*
 * Runs a BLE threshold-setting screen: a scanned code or typed address picks the device, connect()
 * hands it to the BleUtil singleton, and BleUtil reports connection state and raw packets back
 * through BTUtilListener. Sends are packed from the form fields by HandlerBleMsg and passed to
 * bleUtil.sendMsg. Incoming packets are reassembled in receiveMsg through the shared bleMsg/pos
 * buffer, decoded in receiveData and shown as warning and power-off thresholds. While connected,
 * calcRunnable ticks each second and animates a waiting message whose dots restart whenever
 * receiveData stamps lastHeartTime. The class-code field steers sending, packet reassembly and
 * that prompt.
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
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bletest.ruicher.com.util.LsToast;
import bletest.ruicher.com.util.PreferenceUtil;
import bletest.ruicher.com.util.StringUtil;
import bletest.ruicher.com.zbar.CaptureActivity;

import com.ruicher.HandlerBleMsg;

import java.util.List;

public class MainActivityYuzhi extends Activity implements BleUtil.BTUtilListener {
    private BleUtil bleUtil;
    private static String TAG = "BleTest";
    private BluetoothDevice curBluetoothDevice;
    private static final int REQUEST_CODE_SCAN = 0;
    private Button btnBle;
    private Button btnSend;
    private Button btnBleBreak;
    private EditText scanContentEdit;
    private EditText editTextClass;
    private EditText editTextZigBee;
    private EditText editTextKey;
    private EditText editTextState;
    private EditText editTextTime;
    private EditText editTextBreak;
    private EditText editTextWaring;

    private TextView sendLenText;
    private TextView curZigBeeLastMac;
    private TextView curDeviceYuzhi;
    private TextView curDeviceYuzhiDsc;
    private TextView recLenText;
    private String bluetoothMac ;
    private HandlerBleMsg handlerMsg;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so
     * getThis() returns null once this screen is gone.
     */
    private static MainActivityYuzhi mainActivity;

    /**
     * Time of the last decoded threshold report. 0 means none yet, and calcRunnable then takes the
     * current time as its start.
     */
    private long lastHeartTime = 0;
    private Handler mHandler = new Handler();
    public static MainActivityYuzhi getThis(){
        return mainActivity;
    }
    /**
     * Repeats every second on mHandler from onConnected until onDisConnected or onDestroy removes
     * it. The dot count is whole seconds since lastHeartTime modulo 4. For example, 6500 ms
     * elapsed gives 6 % 4 = 2, so two dots, and a new report resets the count to none.
     */
    Runnable calcRunnable = new Runnable() {
        @Override
        public void run() {
            long curTime = System.currentTimeMillis();
            if(lastHeartTime==0){
                lastHeartTime = curTime;
            }
            String text =  "正在等待设备上传当前阈值：";
            switch((int)((curTime-lastHeartTime)/1000%4)){
                case 0:
                    text = text+"";
                    break;
                case 1:
                    text = text+".";
                    break;
                case 2:
                    text = text+"..";
                    break;
                case 3:
                    text = text+"...";
                    break;
            }

            // Falls back to 203 when the class field is not a number, so the waiting text is
            // shown. Only 222 switches to the prompt asking the user to set thresholds.
            int cmd = 203;

            try {
                cmd = Integer.parseInt(editTextClass.getText().toString());
            }catch(Exception e){}

            if(cmd==222){
                curDeviceYuzhiDsc.setText("请设置当前阈值：");
            }else {
                curDeviceYuzhiDsc.setText(text);
            }


            // Reschedules itself. onConnected removes any pending copy before posting, so only one
            // chain runs.
            mHandler.postDelayed(this, 1000);
        }
    };

    public static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivity = this;

        scanContentEdit = findViewById(R.id.scan_content_text);
        editTextClass = findViewById(R.id.scan_content_class);
        editTextKey =  findViewById(R.id.scan_content_key);
        editTextZigBee =  findViewById(R.id.scan_content_zigbee);
        editTextState =  findViewById(R.id.scan_content_status);

        btnBle = findViewById(R.id.bluetooth_btn);
        btnBleBreak = findViewById(R.id.bluetooth_btn_break);
        btnSend = findViewById(R.id.bluetooth_send);
        sendLenText = findViewById(R.id.sendLenText);
        recLenText = findViewById(R.id.recLenText);

        editTextTime=findViewById(R.id.scan_content_time);
        curZigBeeLastMac=findViewById(R.id.cur_zigbee_last_mac);
        curDeviceYuzhi=findViewById(R.id.cur_device_yuzhi);
        curDeviceYuzhiDsc=findViewById(R.id.cur_device_yuzhi_dsc);

        editTextWaring = findViewById(R.id.edit_waring_value);
        editTextBreak = findViewById(R.id.edit_break_value);

        mContext = this;
        // On an x86 ABI init() is skipped, so bleUtil and handlerMsg stay null.
        if(!"x86".equalsIgnoreCase(Build.CPU_ABI)){
            init();
        }
    }

    @Override
    public void finish() {
        try {
            // Breaks off the BLE link before the screen closes; a failure here is only logged and
            // does not stop finish().
            disConnect();
        }catch(Exception e){
            e.printStackTrace();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Nothing keeps this screen once it is gone: the waiting text, the BLE helper and the
        // static references let it go.
        mHandler.removeCallbacks(calcRunnable);
        BleUtil.getInstance(this).removeBTUtilListener(this);
        if (mainActivity == this) {
            mainActivity = null;
            mContext = null;
        }
        super.onDestroy();
    }

    private void init(){
        // BleUtil is a shared instance, so registering this screen as its listener routes all
        // scan, connection and data callbacks here until onDestroy removes it.
        bleUtil = BleUtil.getInstance(this);
        bleUtil.setBTUtilListener(this);
        bleUtil.init();
        handlerMsg = new HandlerBleMsg();
    }

    /**
     * Dispatches button taps by view id. The camera permission is requested with code 1, and
     * onRequestPermissionsResult answers that code by opening the scanner.
     */
    public void onClick(View v){
        switch (v.getId()){
            case R.id.lan_san_btn:{
                Intent intent = new Intent(this, LANActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.scan_btn:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                }else{
                    goScan();
                }
                break;
            case R.id.bluetooth_btn:
                connect();
                break;
            case R.id.bluetooth_send:{
                if(StringUtil.isEmpty(editTextWaring)||StringUtil.isEmpty(editTextBreak)){
                    LsToast.show("请输入警告阈值和断电阈值后再发送指令！");
                }else {
                    // The warning and power-off values are copied into the status and time fields,
                    // because sendCmd reads those two fields as the status and time arguments of
                    // the packet.
                    editTextState.setText(editTextWaring.getText());
                    editTextTime.setText(editTextBreak.getText());
                    sendCmd();
                }

                break;
            }

            case R.id.bluetooth_btn_break:{
                disConnect();
                break;
            }

        }
    }

    /**
     * 跳转到扫码界面扫码
     */
    private void goScan(){
        Intent intent = new Intent(MainActivityYuzhi.this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    /**
     * 断开蓝牙连接
     */
    private void disConnect(){
        try {
            bleUtil.breakOff();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 连接蓝牙
     */
    private void connect(){
        try {
            // An open link is broken off first, so only one device is connected at a time.
            if(BleUtil.isConnected) {
                bleUtil.breakOff();
            }
            bluetoothMac = scanContentEdit.getText().toString().trim();
            // getRemoteDevice throws IllegalArgumentException for a malformed address, such as one
            // without colons, and the catch turns that into the invalid-address toast.
            curBluetoothDevice = bleUtil.getmBtAdapter().getRemoteDevice(bluetoothMac);
            bleUtil.connectLeDevice(curBluetoothDevice);
        }catch(Exception e){
            e.printStackTrace();
            LsToast.show("无效的设备蓝牙地址");
        }
    }

    /**
     * 发送指令
     */
    private void sendCmd(){
        // Needs a class code, a ZigBee address, a key and a Bluetooth address. bluetoothMac is
        // only set by connect() or by a scan result.
        if(StringUtil.isEmpty(editTextClass)||StringUtil.isEmpty(editTextZigBee)
                ||StringUtil.isEmpty(editTextKey)||StringUtil.isEmpty(bluetoothMac)){
            LsToast.show("mac,zigBeeMac,key,cmd均不能为空");
            return;
        }

        try {

            int type = Integer.parseInt(editTextClass.getText().toString().trim());

            String zigBeeMac = editTextZigBee.getText().toString().trim();
            // Turns the hex ZigBee address into bytes two characters at a time; for example,
            // "00124B" becomes 0x00, 0x12, 0x4B. An odd trailing character is dropped, and a
            // non-hex pair throws into the catch below.
            byte[] zigBeeMacBytes = new byte[zigBeeMac.length() / 2];
            int mm = 0;
            for (int i = 0; i < zigBeeMacBytes.length; i++) {
                zigBeeMacBytes[i] = (byte) Integer
                        .parseInt(zigBeeMac.charAt(mm++) + "" + zigBeeMac.charAt(mm++), 16);
            }


            // A non-numeric key, status or time field raises NumberFormatException, which the
            // catch shows as an error text.
            int key = Integer.parseInt(editTextKey.getText().toString().trim());
            int status = Integer.parseInt(editTextState.getText().toString().trim());
            int time =  Integer.parseInt(editTextTime.getText().toString().trim());
            // 缓冲区
            int bufLen=256;
            byte[] sendData = new byte[bufLen];
            // PackHardwareBleData fills the 256-byte buffer and returns the packet length, or 0 or
            // a negative code on failure. Codes below -3 leave the status text unchanged.
            int sendLen = handlerMsg.PackHardwareBleData(type, zigBeeMacBytes, key, status, time, sendData);
            if(sendLen<1){
                switch(sendLen){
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
            }else{
                // Only the first sendLen bytes are sent, so the unused tail of the buffer never
                // goes out.
                byte[] msg = new byte[sendLen];
                System.arraycopy(sendData, 0, msg, 0, sendLen);
                Byte2HexStr(msg);
                sendLenText.setText("向硬件发送数据");
                bleUtil.sendMsg(msg);
            }
        }catch(Exception e){
            e.printStackTrace();
            sendLenText.setText("出错："+e.getLocalizedMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 1:
                // An empty grantResults array means the request was cancelled, and that is treated
                // like a refusal.
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    goScan();
                }else{
                    Toast.makeText(this, "你拒绝了权限申请，可能无法打开相机扫码哟！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Neither requestCode nor resultCode is checked, so any returning intent with a "result"
        // extra is handled.
        if(data!=null && data.hasExtra("result")){
            String result = data.getStringExtra("result");
            if(!StringUtil.isEmpty(result)){
                try{
                    // 扫码结果以“|”分隔：第1段为RC，第2段为设备类型，第4段为ZigBee地址，第5段为蓝牙地址
                    String[]  rs = result.split("\\|");
                    if(rs[0].equals("RC")){
                        if(rs.length>4 && !StringUtil.isEmpty(rs[4])){
                            String bmc = rs[4];
                            // Only a 12-character address is accepted. It gets a colon after every
                            // two characters, so "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF", the
                            // form getRemoteDevice needs.
                            if(bmc.length()== "60640591643B".length()){
                                bluetoothMac = "";
                                int pos = 0;
                                bluetoothMac += bmc.charAt(pos++)+""+bmc.charAt(pos++)+":";
                                bluetoothMac += bmc.charAt(pos++)+""+bmc.charAt(pos++)+":";
                                bluetoothMac += bmc.charAt(pos++)+""+bmc.charAt(pos++)+":";
                                bluetoothMac += bmc.charAt(pos++)+""+bmc.charAt(pos++)+":";
                                bluetoothMac += bmc.charAt(pos++)+""+bmc.charAt(pos++)+":";
                                bluetoothMac += bmc.charAt(pos++)+""+bmc.charAt(pos++);
                                scanContentEdit.setText(bluetoothMac);
                                editTextZigBee.setText(rs[3]);
                                String zm = editTextZigBee.getText().toString();
                                // Shows the last six characters of the ZigBee address, or all of
                                // it when it is shorter.
                                curZigBeeLastMac.setText(zm.substring(Math.max(0,zm.length()-6),zm.length()));

                                // Connects right away, before the class code below is filled in
                                // from the type field.
                                connect();
                            }
                        }
                        // Maps the scanned type to the class code used by sendCmd and receiveMsg;
                        // an unknown type leaves the field as it was. A code with fewer than two
                        // fields throws here, and the exception is only logged.
                        switch(rs[1]){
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
                    }else{
                        // A code that does not start with RC is taken as a raw address and only
                        // placed in the field, without connecting.
                        scanContentEdit.setText(result);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Renders bytes as space-separated uppercase hex; for example, {0x0A, (byte)0xFF} gives "0A
     * FF". Masking with 0xFF stops a negative byte from sign-extending into eight hex digits.
     */
    private static String Byte2HexStr(byte[] dataByte) {
        StringBuilder strBld = new StringBuilder("");
        String strTmp;
        for(int n=0;n<dataByte.length;n++)
        {
            strTmp = Integer.toHexString(dataByte[n] & 0xFF);
            strBld.append((strTmp.length()==1)?"0"+strTmp:strTmp);// 每个字节由两个字符表示，位数不够，高位补0
            strBld.append(" ");
        }
        return strBld.toString().toUpperCase().trim();
    }

    /**
     * Reassembly state shared across receiveMsg calls: the message being filled and how many of
     * its bytes are already written.
     */
    private byte[] bleMsg = null;
    private int pos = 0;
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
        // Stores the address, ZigBee address and class code of the link that just came up in
        // preferences.
        PreferenceUtil.putString("bluetoothMac",bluetoothMac);
        PreferenceUtil.putString("ZigBeeMac",editTextZigBee.getText().toString().trim());
        PreferenceUtil.putString("class",editTextClass.getText().toString().trim());
        btnSend.setEnabled(true);
        btnBleBreak.setEnabled(true);


        try {
            // Removing before posting keeps a reconnect from starting a second one-second chain.
            mHandler.removeCallbacks(calcRunnable);
        }catch(Exception e){
            e.printStackTrace();
        }
        mHandler.postDelayed(calcRunnable, 1000);
    }

    @Override
    public void onDisConnected(BluetoothDevice mCurDevice) {
        btnBle.setText("连接蓝牙");
        btnSend.setEnabled(false);
        btnBleBreak.setEnabled(false);
        // Stops the waiting animation and clears all device readouts, so old thresholds are not
        // shown for the next device.
        mHandler.removeCallbacks(calcRunnable);
        curDeviceYuzhiDsc.setText("");
        curDeviceYuzhi.setText("");
        sendLenText.setText("");
        recLenText.setText("");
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

    private void receiveData(final byte[] bytesMsg){
        byte[] stateData = new byte[256];
        // ParseHardwareBleData writes the decoded payload into stateData and returns its length,
        // or 0 or a negative error code.
        int dataLen = handlerMsg.ParseHardwareBleData(bytesMsg, bytesMsg.length, stateData);
        if (dataLen>0) {
            // 解析数据
            byte[] msg = new byte[dataLen];
            System.arraycopy(stateData, 0, msg, 0, dataLen);
            Byte2HexStr(msg);
            recLenText.setText("接受到硬件发来信息");
            byte[] waringValueByte = new byte[4];
            byte[] breakValueByte  = new byte[4];

            // A 5-byte payload carries the warning value in bytes 1-2 and the power-off value in
            // bytes 3-4; any other length is read at bytes 53-54 and 55-56. Each pair is padded
            // with two zero bytes so bytesToInt reads it as a 4-byte int.
            if(msg.length==5) {
                waringValueByte[0] = msg[1];
                waringValueByte[1] = msg[2];
                waringValueByte[2] = 0;
                waringValueByte[3] = 0;

                breakValueByte[0] = msg[3];
                breakValueByte[1] = msg[4];
                breakValueByte[2] = 0;
                breakValueByte[3] = 0;
            }else{
                waringValueByte[0] = msg[53];
                waringValueByte[1] = msg[54];
                waringValueByte[2] = 0;
                waringValueByte[3] = 0;

                breakValueByte[0] = msg[55];
                breakValueByte[1] = msg[56];
                breakValueByte[2] = 0;
                breakValueByte[3] = 0;
            }
            int wValue = StringUtil.bytesToInt(waringValueByte,0);
            int bValue = StringUtil.bytesToInt(breakValueByte,0);
            String txt ="";
            txt+="警告阈值："+wValue+" A";
            txt+="\n";
            txt+="断电阈值："+bValue+" A";
            curDeviceYuzhi.setText(txt);
            // Stamping the report time restarts the waiting dots in calcRunnable.
            lastHeartTime = System.currentTimeMillis();
        }else{
            // 解析错误
//            0：解析数据失败
//            -1：接收数据缓存溢出
//            -2：数据长度错误
//            -3：设备类型错误
//            -4：校验失败
//            -5：消息类型错误
            switch(dataLen){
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
        // Rebuilds one message from BLE packets. Byte 0 of a starting packet is the total length,
        // read unsigned, and bytes 1-2 are compared with the class code. A match starts a new
        // buffer; anything else is appended to the current one. For example, a start packet with
        // length 60 and 20 bytes leaves pos at 20, and two more 20-byte packets fill it to 60 and
        // trigger receiveData. Bytes past the length are dropped by the break.
        boolean isOk = false;
        try {
            byte[] clazzByte = new byte[4];
            clazzByte[0] = bytesMsg[1];
            clazzByte[1] = bytesMsg[2];
            clazzByte[2] = 0;
            clazzByte[3] = 0;
            int clazz = StringUtil.bytesToInt(clazzByte,0);
            if(clazz==Integer.parseInt(editTextClass.getText().toString().trim())) {
                bleMsg = new byte[bytesMsg[0]&0xff];
                pos = 0;
                for (byte b : bytesMsg) {
                    bleMsg[pos++] = b;
                    if (pos == bleMsg.length) {
                        isOk = true;
                        break;
                    }
                }
            }else{
                for (byte b : bytesMsg) {
                    bleMsg[pos++] = b;
                    if (pos == bleMsg.length) {
                        isOk = true;
                        break;
                    }
                }
            }
            if(isOk){
                receiveData(bleMsg);
            }
        }catch(Exception e){
            // A failure here, such as a too-short packet or a non-numeric class field, is only
            // logged, and that packet is lost.
            e.printStackTrace();
        }
    }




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
