/*
 * Test screen that connects to a BLE device by address, sends a fixed 11-byte frame and shows the
 * decoded reply. The address comes from the text field, from preferences restored at start, or
 * from a scanned code returned through onActivityResult, which fills the field and calls connect.
 * The helper from BleUtil.getInstance reports scan, connection and adapter state through the
 * listener methods here, which relabel buttons and, on connect, save the address, ZigBee field and
 * class. Incoming chunks reach receiveMsg, which joins them into one frame sized by its first byte
 * and hands it to receiveData for length checks and decoding with RcEncryption.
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
import bletest.ruicher.com.util.RcEncryption;
import bletest.ruicher.com.util.StringUtil;
import bletest.ruicher.com.zbar.CaptureActivity;

import com.ixrelix.core.utils.LogUtils;
import com.ruicher.HandlerBleMsg;

import java.util.List;

public class MainActivityTest extends Activity implements BleUtil.BTUtilListener {
	
    /**
     * Static handle set in onCreate and cleared in onDestroy only while this instance is still the
     * current one.
     */
    public static Context mContext;

    private static MainActivityTest mainActivity;
	
	private static final int REQUEST_CODE_SCAN=0;
	
	private static String TAG = "BleTest";
	
	private EditText scanContentEdit,editTextClass, editTextKey, editTextState, editTextZigBee, editTextTime;

	private Button btnBle,btnBleBreak,btnSend;

	private TextView recLenText,sendLenText;

	private BleUtil bleUtil;
	
	private BluetoothDevice curBluetoothDevice;
	
	private String bluetoothMac;
	
	/**
	 * Frame being assembled across receiveMsg calls; pos is the next write index into it and is
	 * reset whenever a new frame starts.
	 */
	private byte[] bleMsg = null;
	
	private int pos = 0;

	private HandlerBleMsg handlerMsg;
	
	/**
	 * Returns the instance most recently created in onCreate, until it is destroyed.
	 */
	public static MainActivityTest getThis(){
		return mainActivity;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_test);
        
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
        mContext = this;
        // On an x86 ABI init is skipped, so bleUtil and handlerMsg stay null and the saved fields
        // are not restored.
        if("x86".equalsIgnoreCase(Build.CPU_ABI)){    //模拟器上跑运行不了，所以排除
        	
        }else{
        	init();
        }
        editTextKey.setText("1");
		editTextState.setText("1");
		editTextTime.setText("1");
	}
    
    @Override
    protected void onDestroy() {
    	// The BLE helper outlives this screen: the link is broken off and the screen let go.
    	disConnect();
    	BleUtil.getInstance(this).removeBTUtilListener(this);
    	if (mainActivity == this) {
    		mainActivity = null;
    		mContext = null;
    	}
    	super.onDestroy();
    }

    /**
     * The listener is registered before bleUtil.init runs, and the three fields are restored from
     * the same preference keys that onConnected writes.
     */
    private void init(){
    	bleUtil = BleUtil.getInstance(this);
    	bleUtil.setBTUtilListener(this);
    	bleUtil.init();
    	
    	bluetoothMac = PreferenceUtil.getString("bluetoothMac");
    	scanContentEdit.setText(bluetoothMac);
    	editTextZigBee.setText(PreferenceUtil.getString("ZigBeeMac"));
    	editTextClass.setText(PreferenceUtil.getString("class"));

    	handlerMsg = new HandlerBleMsg();
    }

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lan_san_btn:
			startActivity(new Intent(this, LANActivity.class));
			break;
		case R.id.scan_btn:
			/*主动申请能不能打开相机*/
			if (ContextCompat.checkSelfPermission(MainActivityTest.this,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				// Request code 1 matches the case in onRequestPermissionsResult, which opens the
				// scanner once the permission is granted.
				ActivityCompat.requestPermissions(MainActivityTest.this,
						new String[]{Manifest.permission.CAMERA}, 1);
			}else{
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
		default:
			break;
		}
	}

    private void goScan(){
		Intent intent = new Intent(MainActivityTest.this, CaptureActivity.class);
		startActivityForResult(intent,REQUEST_CODE_SCAN);
    }
    
    /**
     * Any exception from breakOff is only printed, so a failed disconnect leaves the buttons as
     * they are until a callback arrives.
     */
    private void disConnect(){
		try {
			bleUtil.breakOff();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * An existing link is broken first; getRemoteDevice throws on an ill-formed address, which
     * lands in the catch and shows a toast instead of connecting.
     */
    private void connect(){
		try {
			if(BleUtil.isConnected){
				bleUtil.breakOff();
			}
			// The trimmed field value is also kept in bluetoothMac, which onConnected saves as the
			// address.
			bluetoothMac = scanContentEdit.getText().toString().trim();
			curBluetoothDevice = bleUtil.getmBtAdapter().getRemoteDevice(bluetoothMac);  
			bleUtil.connectLeDevice(curBluetoothDevice);
		} catch (Exception e) {
			e.printStackTrace();
			LsToast.show("无效的设备蓝牙地址");
		}
    }
    
    /**
     * The check requires class, ZigBee, key and the current address to be non-empty, although the
     * frame bytes built below do not depend on them.
     */
    private void sendCmd(){
    	if(StringUtil.isEmpty(editTextClass) || StringUtil.isEmpty(editTextZigBee) || StringUtil.isEmpty(editTextKey) || StringUtil.isEmpty(bluetoothMac)){
			LsToast.show("mac,zigBeeMac,key,cmd均不能为空");
			return;
		}
		try {
			byte[] bufferOld = new byte[11];

			int index = 0;

			// fixed test frame
			bufferOld[index++] = (byte)0xda;
			bufferOld[index++] = (byte)0xda;
			bufferOld[index++] = 7;
			bufferOld[index++] = (byte)0xfa;
			bufferOld[index++] = (byte)0xff;
			bufferOld[index++] = 1;  
			bufferOld[index++] = 2;  
			bufferOld[index++] = (byte)0xac;  
			bufferOld[index++] = (byte)0xd8;  
			bufferOld[index++] = (byte)0xde;  
			bufferOld[index++] = (byte)0xde;  

			// The hex form, such as "DA DA 07 FA ...", is printed and shown before the bytes are
			// handed to sendMsg.
			String sendDataStr = Byte2HexStr(bufferOld); 
			System.out.println(sendDataStr);
			sendLenText.setText(sendDataStr);
			bleUtil.sendMsg(bufferOld);
		} catch (Exception e) {
			e.printStackTrace();
			sendLenText.setText("出错："+e.getLocalizedMessage());
		}
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array, as Android delivers when the request is
				// interrupted, is treated like a refusal.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					goScan();
				} else {
					Toast.makeText(this, "你拒绝了权限申请，可能无法打开相机扫码哟！", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);  
    	// Any returned intent carrying a "result" extra is handled here, whatever the request or
    	// result code.
    	if(null!=data&&data.hasExtra("result")){
			String result = data.getStringExtra("result");  
			if(!StringUtil.isEmpty(result)){
				try {
					// The bar is a regex metacharacter, so it must be escaped to split on literal
					// '|'. Without the Bluetooth field the class is still filled in.
					String[] rs = result.split("\\|");
					// An "RC" code is read as bar-separated fields: field 1 is a device type,
					// field 3 the ZigBee address and field 4 a 12-character Bluetooth address
					// without colons.
					if(rs[0].equals("RC")){
						if(rs.length>4 && !StringUtil.isEmpty(rs[4])){
							String bmc = rs[4];
							// A 12-character value is split into colon-separated pairs, e.g.
							// "0123456789AB" becomes "01:23:45:67:89:AB"; any other length leaves
							// the address unchanged and no connection is attempted.
							if(bmc.length()==("60640591643B").length()){
								bluetoothMac = "";
								bluetoothMac += bmc.charAt(0)+""+bmc.charAt(1)+":";
								bluetoothMac += bmc.charAt(2)+""+bmc.charAt(3)+":";
								bluetoothMac += bmc.charAt(4)+""+bmc.charAt(5)+":";
								bluetoothMac += bmc.charAt(6)+""+bmc.charAt(7)+":";
								bluetoothMac += bmc.charAt(8)+""+bmc.charAt(9)+":";
								bluetoothMac += bmc.charAt(10)+""+bmc.charAt(11);
								scanContentEdit.setText(bluetoothMac);
								editTextZigBee.setText(rs[3]);
								connect();
							}				
						}
						// The type is mapped to the class number that receiveMsg compares against
						// the first two bytes of each chunk; unknown types leave the class field
						// as it was.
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
						default:
							break;
						}
					}else{
						// Codes not starting with "RC" are placed in the address field as they
						// are, without connecting.
						scanContentEdit.setText(result);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
    }
    
	/**
	 * Masking with 0xFF keeps negative bytes to two digits: (byte)0xDA is -38, masks to 218 and
	 * prints "da", then "DA"; one-digit values get a leading zero, the trailing space is trimmed,
	 * and an empty array yields "".
	 */
	private static String Byte2HexStr(byte[] dataByte){
		String strTmp;
		StringBuilder strBld = new StringBuilder("");
		for (int n = 0; n < dataByte.length; n++) {
			strTmp = Integer.toHexString(dataByte[n] & 0xFF);
			strBld.append((strTmp.length() == 1)? "0" + strTmp : strTmp);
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

	/**
	 * Saves bluetoothMac as last set by connect or a scan, and enables sending and disconnecting
	 * only once a link exists.
	 */
	@Override
	public void onConnected(BluetoothDevice mCurDevice) {
		btnBle.setText("蓝牙已连接");
		PreferenceUtil.putString("bluetoothMac", bluetoothMac);
		PreferenceUtil.putString("ZigBeeMac", editTextZigBee.getText().toString().trim());
		PreferenceUtil.putString("class", editTextClass.getText().toString().trim());
		btnSend.setEnabled(true);
		btnBleBreak.setEnabled(true);
	}

	@Override
	public void onDisConnected(BluetoothDevice mCurDevice) {
		// Sending and disconnecting are disabled again until the next onConnected.
		btnBle.setText("连接蓝牙");
		btnSend.setEnabled(false);
		btnBleBreak.setEnabled(false);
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
	 * Frame layout: byte 0 is the total length, bytes 4 and 5 are pri and key, and the encrypted
	 * payload runs from index 6 up to that length.
	 */
	private void receiveData(byte[] bytes){
		if (bytes == null || bytes.length < 6) {
			return;
		}
		byte pri = bytes[4];
		byte key = bytes[5];
		byte[] lengthByte = { bytes[0], 0x00, 0x00, 0x00 };
		int leng = StringUtil.bytesToInt(lengthByte, 0);
		// The length must cover the six header bytes and fit the array; e.g. a 10-byte frame
		// announcing 10 gives a 4-byte payload, while announcing 12 is dropped.
		if (leng < 6 || leng > bytes.length) {
			return;
		}
		byte[] bm = new byte[leng-6];
		System.arraycopy(bytes, 6, bm, 0, bm.length);   //这里已经是加密的数据了
		
		// The payload decodes to a check byte; only when it equals key is the whole frame passed
		// to decode and shown as hex, otherwise a failure text is shown.
		byte ckey = RcEncryption.decode(pri, key, bm);
		LogUtils.e(TAG, "解密开锁 pri = "+pri+" key = "+key+" ckey = "+ckey);
		if (key == ckey) {
			LogUtils.e(TAG, "解密成功 bm = "+StringUtil.bytesToHexString(bm));
			RcEncryption.decode(pri, key, bytes); 
			String stateDataStr = Byte2HexStr(bytes); 
			recLenText.setText(stateDataStr);
		}else{
			recLenText.setText("解密失败");
		}
	}

	@Override
	public void receiveMsg(byte[] bytesMsg) {
		Log.e(TAG, "蓝牙回传bytes = "+StringUtil.bytesToHexString(bytesMsg));
		boolean isOk = false;
		try {
			// Bytes 1 and 2, padded with zeros, form the class; a match with the class field
			// starts a new frame whose size is byte 0 read unsigned, e.g. 0x14 gives 20.
			byte[] clazzByte = { bytesMsg[1], bytesMsg[2], 0x00, 0x00 };
			int clazz = StringUtil.bytesToInt(clazzByte, 0);
			Log.e(TAG, "clazz = "+clazz);
			if(clazz == Integer.parseInt(editTextClass.getText().toString().trim())){
				int len = bytesMsg[0] & 0xFF;
				bleMsg = new byte[len];
				pos=0;
				for(byte b:bytesMsg){
					bleMsg[pos]=b;
					pos++;
					if(pos ==bleMsg.length){
						isOk = true;
						break;
					}
				}
			}else{
				// A chunk whose class differs is taken as the continuation of the frame in
				// progress and appended at pos.
				for(byte b:bytesMsg){
					bleMsg[pos]=b;
					pos++;
					if(pos ==bleMsg.length){
						isOk = true;
						break;
					}
				}
			}
			// Bytes past the frame length are dropped; the frame is decoded only once full, and a
			// non-numeric class field makes parseInt throw into the catch.
			if(isOk){
				Log.e(TAG, "蓝牙回传拼包后 = "+StringUtil.bytesToHexString(bleMsg));
				receiveData(bleMsg);
			}
		} catch (Exception e) {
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
