/*
 * Static helpers: device-class code constants, a phone vibration with a one-second cooldown, hex
 * and byte conversions, a 232-byte infrared frame builder, CRC-16 and XOR check values for command
 * strings, package version lookups, a percentage helper and a camera probe. Most methods stand
 * alone. qioucrc appends the result of qioucrc16, which folds each character through calccrc, and
 * hexStringToBytes converts each digit with charToByte. RockPhone and phoneIsRocking share the
 * static vibrator and isRocking fields.
 */
package bletest.ruicher.com.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Vibrator;

public class Utils {
    public static String TAG = "Utils";
    /**
     * The codes are distinct. 0x105 and 0x10F are the only ones above 0xFF, so they do not fit in
     * a single byte.
     */
    public static final int DeviceClassHost = 0x01;//主机
    public static final int DeviceClassSinglePlug = 0x0B;//单路插座
    public static final int DeviceClassSingleSwitch = 0x16;//单路开关
    public static final int DeviceClassFourWaySwitch = 0x5B;//四路开关
    public static final int DeviceClassThreeWaySwitch = 0x51;//三路开关
    public static final int DeviceClassMagnet = 0x47;//磁力 门磁
    public static final int DeviceClassMagnetHeart = 0x48;//磁力心跳包
    public static final int DeviceClassNightLight = 0x29;//安防（夜灯）
    public static final int DeviceClassInfrared = 0x1f;//安防（红外）
    public static final int DeviceClassLeakWater = 0x3d;//安防（水浸）
    public static final int DeviceClassLeakWaterHeart = 0x3e;//安防（水浸心跳包）
    public static final int DeviceClassLeakWaterLongPowerSupply = 0x3f;//安防（水浸长供电）
    public static final int DeviceClassOpen = 0x65;//开放厂商
    public static final int DeviceClassOpenLowPower = 0x66;//（开放SDK）单路BLE
    public static final int DeviceClassMagneticLock = 0XF1;//磁力锁
    public static final int DeviceClassMagneticLockSingle = 0XF2;//单个附件
    public static final int DeviceClassMagneticLockElectric = 0XF3;//为了唤醒电源 电控锁
    public static final int DeviceClassDoorLockHaoLiShiBle = 0xEC;//蓝牙门锁-浩立仕
    public static final int DeviceClassDoorLockSchool = 0xEB;//智慧教学门禁系统中的门锁
    public static final int DeviceClassAurora = 0xFB; //射灯
    public static final int DeviceClassSmoke = 0x105; //烟感设备
    public static final int DeviceClassHce = 0x10F; //nfc
    public static final int DeviceClassDoorLockDingJi = 0xE7; //蓝牙门锁-鼎机
    public static final int DeviceClassDoorLockHaoLiShi = 0xE8; //蓝牙门锁-浩立仕
    public static final int DeviceClassGlassLock = 0xE9; //电磁玻璃锁
    public static final int DeviceClassGlassLockDingJi = 0xEA; //电磁玻璃锁-鼎机
    public static final int DeviceClassLotu = 0x6F; //乐图
    public static final int DeviceClassSDK = 0x83; //第三方BLE设备
    public static final int DeviceClassBgMusic = 0xD3; //背景音乐设备
    public static final int DeviceClassPowerHouse = 0xDD; //电力室
    public static final int DeviceClassVideo = 0x79;//监控摄像头
    public static final int DeviceClassCurtains = 0xB5;//窗帘
    public static final int DeviceClassVideoOther = 0x7A;//cs2server监控摄像头中的其他三方摄像头
    public static final int DeviceClassVideoWSDK = 0x7B;//wifi 摄像头 TCP直连的摄像头
    public static final int DeviceClassTwoWaySwitch = 0x8D;//二路开关
    public static final int DeviceClassVoice = 0x97;//语音
    public static final int DeviceClassValve = 0xA1;//智能阀
    public static final int DeviceClassWarning = 0xAB;//30S告警
    public static final int DeviceClassPowerDevice = 0xC9;//电源设备 常供电
    public static final int DeviceClassPowerDeviceBLE = 0xCA;//0xCA 电源设备 BLE 低功耗
    public static final int DeviceClassPowerDeviceAlways = 0xCB;//0xCB 电源设备 常供电

    public static final int DeviceClassTouchSwitch = 0xBF; // 触摸
    /**
     * Both arguments are ignored, and the result is true for any pair.
     */
    public static boolean isNeedUpdateByPri(int newPri, int oldPri) {
        return true;
    }

    public static Vibrator vibrator;
    public static boolean isRocking  = false;
    public static int[] iconsIds;
    public static int[] iconsIdsSet;
    public static boolean loadUserPhotoState = true;

    /**
     * The first Context passed in supplies the Vibrator, which is cached in the static field for
     * every later call. isRocking is set only after vibrate succeeds and is cleared by a
     * background thread one second later. Any call in that second returns at once, even though the
     * vibration itself lasts 400 ms. If getSystemService or vibrate throws, the exception is
     * printed and the flag stays false.
     */
    public static void RockPhone(Context ct)
    {
        if(isRocking)
            return;
        try {
            if(vibrator==null){
                vibrator = (Vibrator) ct.getSystemService(ct.VIBRATOR_SERVICE);
            }
            vibrator.vibrate(400);//执行震动
            isRocking  = true;
            Thread set =  new Thread(){
                public void run(){
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isRocking = false;
                }
            };
            set.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public static boolean phoneIsRocking()
    {
        return isRocking;
    }



    /**
     * Each pair of characters is parsed as one base-16 byte, so "0aFF" becomes {0x0A, (byte)0xFF}.
     * 0xFF is 255 before the cast and -1 after it. An odd length returns null, an empty string
     * returns an empty array, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexString2Bytes(String hexstring) {
        if (hexstring.length() % 2 != 0) {
            return null;
        } else {
            byte[] b = new byte[hexstring.length() / 2];

            for (int i = 0; i < b.length; ++i) {
                int j = Integer.valueOf(hexstring.substring(i * 2, i * 2 + 2), 16);
                b[i] = (byte) j;
            }

            return b;
        }
    }

    public static String logStringCache;


 /**
  * Only ASCII letters, digits, '.', '-' and '_' are kept, in their order, so "a b/c.1" becomes
  * "abc.1". A null argument throws NullPointerException.
  */
 public static String formatProtoName(String pn) {
        String pm = "";
        for (int i = 0; i < pn.length(); i++) {
            char c = pn.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || (c == '.') || (c == '-')
                    || (c == '_'))
                pm = pm + c;
        }
        return pm;
    }

    /**
     * Reads the calling app's own PackageInfo. Any failure is swallowed and -1 is returned.
     */
    public static int getPackageVesionCode(Context context) {
        int vesionCode = -1;
        try {
            PackageInfo packinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            vesionCode = packinfo.versionCode;
        } catch (Exception e) {
        }
        return vesionCode;
    }

    /**
     * Mirrors getPackageVesionCode, returning the empty string when the lookup throws.
     */
    public static String getPackageVesionName(Context context) {
        String vesionName = "";
        try {
            PackageInfo packinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            vesionName = packinfo.versionName;
        } catch (Exception e) {
        }
        return vesionName;
    }

    // 组装232字节的红外码：头0x30、0x03，数据，末字节为校验和
    public static byte[] formateCode(byte[] opDataTmp) {
        // opDataTmp must hold at least 230 bytes, or the loop throws
        // ArrayIndexOutOfBoundsException. The loop starts at i = 1, so source bytes 1..229 land at
        // positions 2..230 and source byte 0 is not copied.
        byte[] ir_buf = opDataTmp;
        byte[] buf_232 = new byte[232];

        // The checksum is a byte sum that wraps modulo 256. For example, 0x30 + 0x03 gives 0x33
        // before any data byte is added.
        byte ck = 0x00;
        buf_232[0] = 0x30;
        ck += buf_232[0];
        buf_232[1] = 0x03;
        ck += buf_232[1];

        for (int i = 1; i < 230; i++) {
            buf_232[1 + i] = ir_buf[i];
            ck += ir_buf[i];
        }
        buf_232[231] = ck;
        return buf_232;
    }


    /**
     * Each char becomes its low byte as two uppercase hex digits, so 'A' (0x41) gives "41", 0x05
     * gives "05" and 0x1234 gives "34". The 4-digit CRC of the same chars is then appended.
     */
    public static String qioucrc(char[] f) {
        String rs = "";
        String st = "";

        for (int i = 0; i < f.length; i++) {
            char c = f[i];
            st = Integer.toHexString(c).toUpperCase();

            if (st.length() > 2) {
                st = st.substring(st.length() - 2, st.length());
            } else {
                // Prepending two zeros and then keeping the last two characters pads a one-digit
                // value such as "5" to "05".
                for (int k = 0; k < 2; k++) {
                    st = "0" + st;
                }
                st = st.substring(st.length() - 2, st.length());
            }

            rs += st;

        }
        rs += qioucrc16(f);
        return rs;

    }



    /**
     * The CRC starts at 0xFFFF and each char is folded in through calccrc. The two result bytes
     * are then swapped so the low byte prints first: 0x1234 becomes 0x3412, shown as "3412". An
     * empty array gives "FFFF". The same pad-and-trim step as in qioucrc keeps exactly four hex
     * digits.
     */
    public static String qioucrc16(char[] buf) {
        int crc = 0xffff;
        String st = "";

        for (int i = 0; i < buf.length; i++)
            crc = calccrc(buf[i], crc);
        int hi = crc % 256;
        int lo = crc / 256;
        crc = ((hi << 8) | lo) & 0xffff;
        st = Integer.toHexString(crc).toUpperCase();
        if (st.length() > 4) {
            st = st.substring(st.length() - 4, st.length());
        } else {
            for (int k = 0; k < 4; k++) {
                st = "0" + st;
            }
            st = st.substring(st.length() - 4, st.length());
        }

        return st;
    }

    /*
     * *函数名：Calccrc 功能：计算并累加CRC检验数据 **
     */
    private static int calccrc(char crcbuf, int crc) {
        int crc_16 = 0x0001;
        int ret = 0;

        crc = crc ^ crcbuf;

        for (char i = 0; i < 8; i++) {
            ret = crc & crc_16;
            crc = (crc >> 1) & 0x7fff;

            if (ret == 1)
                crc = crc ^ 0xa001;

            crc = crc & 0xffff;
        }

        return crc;
    }

    /**
     * Reads b[0..3] as a big-endian int, so {1,2,3,4} gives 0x01020304. Fewer than four bytes
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int getByte2Int(byte[] b)
    {
        return (b[3] & 0xff) | ((b[2] & 0xff) << 8) | ((b[1] & 0xff) << 16) | ((b[0] & 0xff) << 24);
    }

    /**
     * The inverse of getByte2Int: the most significant byte comes first, so 0x01020304 gives
     * {1,2,3,4}.
     */
    public static byte[] intToByteArray(int a) {
        return new byte[] {
                (byte) ((a >> 24) & 0xFF),
                (byte) ((a >> 16) & 0xFF),
                (byte) ((a >> 8) & 0xFF),
                (byte) (a & 0xFF)
        };
    }
    /**
     * XORs every byte into a seed of 0x77 and returns two lowercase hex digits. An empty array
     * gives "77", and {0x01} gives 0x76, shown as "76".
     */
    public static String XorDat(byte[] buf) {
        byte xrl;
        xrl = 0x77;

        int i, length;
        length = buf.length;
        for (i = 0; i < length; i++) {
            xrl           = (byte)(buf[i] ^ xrl);
        }

        String pack_str = Integer.toHexString(xrl & 0xFF);
        if (pack_str.length() == 1) {
            pack_str = "0" + pack_str;
        }
        return pack_str;
    }

    /**
     * An odd-length string drops its last character, and "1a" gives (1 << 4) | 10 = 26. Null or
     * empty input returns null rather than an empty array.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")){
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++){
            int pos = i * 2;
            d[i] = (byte)(charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Only digits and uppercase A–F map to 0..15, which is why hexStringToBytes uppercases its
     * input first. Any other character gives -1.
     */
    public static byte charToByte(char c){
        return (byte)"0123456789ABCDEF".indexOf(c);
    }

    //取百分比（整数） 分子，分母
    public static int lv(int fenzi, int fenmu)
    {
        // A zero denominator returns 0 instead of throwing ArithmeticException. Otherwise the
        // percentage is truncated toward zero, so (1, 3) gives 33. fenzi * 100 overflows int once
        // fenzi exceeds about 21.4 million in magnitude.
        if(fenmu ==0)
            return 0;
        return fenzi*100/fenmu;
    }

    /**
     * 返回当前程序的方法所在的行数
     */
    public static String getLineInfo(){
        //打印当前行号
        StackTraceElement ste = new Throwable().getStackTrace()[1];
        // Frame 0 of a new Throwable is this method, so frame 1 is whoever called getLineInfo.
        return ste.getFileName() + ": Line " + ste.getLineNumber();
    }

    /**
     * Opens the default camera and writes its own parameters back as a usability test.
     * Camera.open() returns null when there is no back-facing camera, and the NullPointerException
     * that follows is caught, so the result is false. The camera is always released afterwards if
     * it was opened, so the probe does not keep it.
     */
    public static boolean cameraIsCanUse() {
        boolean isCanUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            isCanUse = false;
        }

        if (mCamera != null) {
            try {
                mCamera.release();
            }catch(Exception e)

            {
                e.printStackTrace();
            }
        }
        return isCanUse;
    }

    public static String[] errors;

}
