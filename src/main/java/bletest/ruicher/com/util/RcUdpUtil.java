/*
 * Parses incoming UDP packets from devices on a worker thread: deCodeMsg checks the 8-byte header
 * and declared length, verifies the key byte through RcEncryption, then dispatches on the first
 * payload byte. Heartbeats go to updateUdpDeviceByHeart, which records each device by MAC in
 * LANActivity's shared UdpMap, tracks the longest gap between heartbeats, appends a timestamped
 * line to LANActivity.buffer and notifies the UdpMsgListener. getPri supplies a rolling priority
 * counter.
 */
package bletest.ruicher.com.util;

import bletest.ruicher.com.LANActivity;
import bletest.ruicher.com.bean.UdpDeviceBean;

import com.ixrelix.core.utils.LogUtils;
import com.ixrelix.core.utils.StringUtil;

import java.net.InetSocketAddress;

public class RcUdpUtil {

    public static final String TAG = "RcUdpUtil";

    private static int pri=0;//消息优先级进行累加

    /**
     * Each call adds one and wraps to 0 after 254, so calls return 1, 2, …, 254, 0, 1, … and stay
     * within one unsigned byte; the counter is shared by all callers.
     */
    public static int getPri(){
        pri++;
        if(pri>254){
            pri=0;
        }
        return pri;
    }

    /**
     * 数据组成： 0-1 ID， 4-5 总长度， 6 优先级， 7 密钥， 8 之后为数据
     * @Description 收到UDP数据解析
     */
    public static void deCodeMsg(Object msg, final InetSocketAddress address, final UdpMsgListener udpMsgListener) {


        try {
            // Each packet is parsed on its own new thread so the caller is not blocked; shared
            // state and the listener are therefore touched from that thread.
            Thread thread = new Thread() {

                @Override
                public void run() {
                    try {
                        // Anything that is not a raw byte array is dropped silently.
                        if (!(msg instanceof byte[])) {
                            return;
                        }
                        byte[] data = (byte[]) msg;
                        // Eight bytes is the fixed header: ID in 0–1, total length in 4–5,
                        // priority in 6, key in 7; bytes 2–3 are not read.
                        if (data.length < 8) {
                            LogUtils.e(TAG, "upd 接收到的信息不合法停止解析");
                            return;
                        }
                        byte[] deviceIdByte = new byte[2];
                        deviceIdByte[0] = (data[0]);
                        deviceIdByte[1] = (data[1]);
                        // Little-endian: byte 1 is the high byte, so bytes 0x34, 0x12 give 0x1234;
                        // the masks stop sign extension of negative bytes.
                        int deviceId = deviceIdByte[1] << 8 & 0xFF00 | deviceIdByte[0] & 0xFF;
                        byte[] messageLengthByte = new byte[2];
                        messageLengthByte[0] = data[4];
                        messageLengthByte[1] = data[5];
                        // The total length uses the same little-endian order and counts the 8
                        // header bytes.
                        int messageLength = messageLengthByte[1] << 8 & 0xFF00 | messageLengthByte[0] & 0xFF;
                        byte pri = data[6];//优先级
                        byte key = data[7];//密钥

                        // A declared length below 8 would give a negative payload size.
                        if (messageLength < 8) {
                            LogUtils.e(TAG, "upd 接收到的信息不合法停止解析");
                            return;
                        }
                        // The declared length may be shorter than the datagram but not longer;
                        // bytes past it are ignored, e.g. 20 bytes received with length 12 yield a
                        // 4-byte payload from offsets 8 to 11.
                        if (data.length < messageLength) {
                            LogUtils.e(TAG, "upd 接收到的信息不合法停止解析");
                            return;

                        }
                        byte[] content = new byte[messageLength - 8];
                        System.arraycopy(data, 8, content, 0, messageLength - 8);
                        // RcEncryption.decode works on the payload with the header priority and
                        // key; its returned key must equal byte 7 or the packet is dropped.
                        byte realKey = RcEncryption.decode(pri, key, content);

                        if (realKey != key) {
                            LogUtils.e(TAG, "upd 消息校验失败停止解析");

                            return;
                        }
                        //解析数据
                        if (content[0] == 1) {//心跳
                            // Payload byte 0 selects the message type; type 1 heartbeats are
                            // handled for every device ID, while types 2 and 3 are handled only
                            // when the ID is the infrared class.
                            updateUdpDeviceByHeart(deviceId, pri, content, address.getAddress().getHostAddress(), address.getPort(), udpMsgListener);
                        } else if (content[0] == 2 && (deviceId == Utils.DeviceClassInfrared)) {

                            receiveLearningByControl(deviceId, pri, content, address.getAddress().getHostAddress(), address.getPort(), udpMsgListener);
                        } else if (content[0] == 2) {
                            // 其他设备的此类消息不处理
                        } else if (content[0] == 3 && (deviceId == Utils.DeviceClassInfrared)) {//红外学习模式状态

                            learnStatus(deviceId, pri, content, address.getAddress().getHostAddress(), address.getPort(), udpMsgListener);
                        } else if (content[0] == 4) {//收到红外数据

                            // Type 4 is routed for any device ID.
                            updateUdpInfraredByControl(deviceId, pri, content, address.getAddress().getHostAddress(), address.getPort(), udpMsgListener);
                        } else if (content[0] == 8) {

                            // Unlike the other handlers, type 8 is not given the priority byte.
                            updateUdpDeviceBy8(deviceId, content, address.getAddress().getHostAddress(), address.getPort(), udpMsgListener);
                        }
                    } catch (Exception e) {
                        // Any parse error, such as reading content[0] from an empty payload when
                        // the length is exactly 8, ends only this packet's thread.
                        e.printStackTrace();
                    }
                }
            };
            thread.start();


        } catch (Exception e) {
            // Only failures creating or starting the thread land here; parse errors are caught
            // inside run().
            e.printStackTrace();
        }
    }

    /**
     * @param data    数据除了计数等不需要的字节剩余的数据 这里指 第9字节开始的往后
     * @param address 数据发送过来ip地址
     * @param port    端口
     * @Description 获取心跳包
     */
    public static void updateUdpDeviceByHeart(int deviceId, byte pri, byte[] data, String address, int port, UdpMsgListener udpMsgListener) {
        // data is the decoded payload whose byte 0 is the message type, so device fields start at
        // index 1.
        try {
            String strMac = null;
            if (deviceId == Utils.DeviceClassOpen) {//UDP主机
                byte[] macByte = new byte[8];
                System.arraycopy(data, 1, macByte, 0, 8);
                strMac = StringUtil.bytesToHexString(macByte);
                UdpDeviceBean udpDeviceBean = new UdpDeviceBean();
                udpDeviceBean.setDeviceClass(deviceId);
                udpDeviceBean.setMac(strMac.toUpperCase());
                udpDeviceBean.setLastMac(macByte[7]);
                udpDeviceBean.setLastReceiveTime(System.currentTimeMillis());
                udpDeviceBean.setPri(pri & 0xff);
                udpDeviceBean.setIp(address);
                udpDeviceBean.setPanid(0);
                udpDeviceBean.setPort(port);
            }
            if (deviceId == Utils.DeviceClassInfrared) {
                byte[] macByte = new byte[8];
                System.arraycopy(data, 1, macByte, 0, 8);
                StringUtil.bytesToHexString(macByte);
            }
            // Only this switch changes shared state; each case reads the MAC from payload index 1
            // onward.
            switch (deviceId) {
                case Utils.DeviceClassHost:
                    byte[] macByte = new byte[6];
                    System.arraycopy(data, 1, macByte, 0, 6);
                    strMac = StringUtil.bytesToHexString(macByte);
                    // panid is little-endian in payload bytes 7 (low) and 8 (high), right after
                    // the 6-byte MAC in bytes 1 to 6.
                    int panid = data[8] << 8 & 0xFF00 | data[7] & 0xFF;//获取panid
                    UdpDeviceBean udpDeviceBean = new UdpDeviceBean();
                    udpDeviceBean.setDeviceClass(deviceId);
                    udpDeviceBean.setMac(strMac);
                    udpDeviceBean.setLastMac(macByte[5]);
                    udpDeviceBean.setLastReceiveTime(System.currentTimeMillis());
                    udpDeviceBean.setPri(pri & 0xff);
                    udpDeviceBean.setIp(address);
                    udpDeviceBean.setPanid(panid);
                    udpDeviceBean.setPort(port);
                    udpDeviceBean.setLastTime(System.currentTimeMillis());

                    // For a known MAC the stored bean is kept and only its maxTime and lastTime
                    // change, so its ip, port and pri stay as first recorded; the new bean is
                    // stored only on a first sighting. Example: a last heartbeat 12 500 ms ago
                    // gives a = 12, which replaces a maxTime of 10.
                    if(LANActivity.UdpMap.containsKey(strMac)){
                        UdpDeviceBean bean = LANActivity.UdpMap.get(strMac);
                        long a = (System.currentTimeMillis()-bean.getLastTime())/1000;
                        if(a>bean.getMaxTime()){
                            // The long gap goes through a string to int; a gap beyond int range
                            // makes parseInt throw, the catch below ends the call, and the map
                            // entry is left as it was.
                            bean.setMaxTime(Integer.parseInt(""+a));
                            udpDeviceBean.setMaxTime(Integer.parseInt(""+a));
                        }
                        bean.setLastTime(System.currentTimeMillis());
                        LANActivity.UdpMap.put(strMac,bean);
                    }else{
                        LANActivity.UdpMap.put(strMac,udpDeviceBean);
                    }
                    // The listener rebuilds its list from UdpMap, so it is told once this heartbeat
                    // is recorded.
                    if (udpMsgListener != null) {
                        udpMsgListener.deviceHostHeartMsg();
                    }

                    String msg = "";
                    msg += StringUtil.getDateStr2Second(System.currentTimeMillis()) + ": mac = " + strMac ;
                    msg += "\n";
                    // buffer is shared with LANActivity and grows by one timestamped line per
                    // heartbeat.
                    LANActivity.buffer.append(msg);
                    break;
                // Plugs and switches use an 8-byte MAC in payload bytes 1 to 8 and record only
                // class, MAC and timing; the listener is not notified.
                case Utils.DeviceClassSinglePlug:
                case Utils.DeviceClassSingleSwitch:
                    byte[] macByte11 = new byte[8];
                    System.arraycopy(data, 1, macByte11, 0, 8);
                    strMac = StringUtil.bytesToHexString(macByte11);
                    UdpDeviceBean udpDeviceBean11 = new UdpDeviceBean();
                    udpDeviceBean11.setDeviceClass(deviceId);
                    udpDeviceBean11.setMac(strMac);
                    udpDeviceBean11.setLastTime(System.currentTimeMillis());
                    if(LANActivity.UdpMap.containsKey(strMac)){
                        UdpDeviceBean bean = LANActivity.UdpMap.get(strMac);
                        long a = (System.currentTimeMillis()-bean.getLastTime())/1000;
                        if(a>bean.getMaxTime()){
                            bean.setMaxTime(Integer.parseInt(""+a));
                            udpDeviceBean11.setMaxTime(Integer.parseInt(""+a));
                        }
                        bean.setLastTime(System.currentTimeMillis());
                        LANActivity.UdpMap.put(strMac,bean);
                    }else{
                        LANActivity.UdpMap.put(strMac,udpDeviceBean11);
                    }

                    String msg11 = "";
                    msg11 += StringUtil.getDateStr2Second(System.currentTimeMillis()) + ": mac = " + strMac ;
                    msg11 += "\n";
                    LANActivity.buffer.append(msg11);
                    break;
                // Infrared heartbeats follow the same steps as plugs and switches.
                case Utils.DeviceClassInfrared:
                    byte[] macByte31 = new byte[8];
                    System.arraycopy(data, 1, macByte31, 0, 8);
                    strMac = StringUtil.bytesToHexString(macByte31);
                    UdpDeviceBean udpDeviceBean31 = new UdpDeviceBean();
                    udpDeviceBean31.setDeviceClass(deviceId);
                    udpDeviceBean31.setMac(strMac);
                    udpDeviceBean31.setLastTime(System.currentTimeMillis());
                    if(LANActivity.UdpMap.containsKey(strMac)){
                        UdpDeviceBean bean = LANActivity.UdpMap.get(strMac);
                        long a = (System.currentTimeMillis()-bean.getLastTime())/1000;
                        if(a>bean.getMaxTime()){
                            bean.setMaxTime(Integer.parseInt(""+a));
                            udpDeviceBean31.setMaxTime(Integer.parseInt(""+a));
                        }
                        bean.setLastTime(System.currentTimeMillis());
                        LANActivity.UdpMap.put(strMac,bean);
                    }else{
                        LANActivity.UdpMap.put(strMac,udpDeviceBean31);
                    }

                    String msg31 = "";
                    msg31 += StringUtil.getDateStr2Second(System.currentTimeMillis()) + ": mac = " + strMac ;
                    msg31 += "\n";
                    LANActivity.buffer.append(msg31);
                    break;
                // Open-class heartbeats are not stored in UdpMap; the payload from index 16 on is
                // passed to the listener as hex after the priority.
                case Utils.DeviceClassOpen://udp 心跳包
                    byte[] mac101Byte = new byte[8];
                    System.arraycopy(data, 1, mac101Byte, 0, 8);
                    // A payload shorter than 16 bytes makes this size negative, the allocation
                    // throws and the catch below drops the heartbeat.
                    byte[] userData = new byte[data.length - 16];
                    System.arraycopy(data, 16, userData, 0, userData.length);
                    strMac = StringUtil.bytesToHexString(mac101Byte);
                    if (udpMsgListener != null) {
                        // pri is a signed byte here, so a header byte 0xC8 is printed as -56,
                        // unlike the 0 to 255 value stored in host beans.
                        udpMsgListener.deviceOpenHeartMsg(pri + "," + StringUtil.bytesToHexString(userData));
                    }
                    break;
            }
        } catch (Exception e) {
            // Errors such as a payload too short for the copies above end this heartbeat with no
            // further updates.
            e.printStackTrace();
        }
    }


    /**
     * 组成： 第一个字节为8
     */
    public static void updateUdpDeviceBy8(int deviceId, byte[] data, String address, int port, UdpMsgListener udpMsgListener) {

    }


    /**
     * 组成： 第一个字节为4，红外数据
     */
    public static void updateUdpInfraredByControl(int deviceId, byte pri, byte[] data, String address,
                                                  int port, UdpMsgListener udpMsgListener) {

    }

    /**
     * 组成： 第一个字节为2
     */
    public static void receiveLearningByControl(int deviceId, byte pri, byte[] data, String address,
                                               int port, UdpMsgListener udpMsgListener) {


    }

    /**
     * 组成： 第一个字节为3，学习模式状态
     */
    public static void learnStatus(int deviceId, byte pri, byte[] data, String address, int port,
                                   UdpMsgListener udpMsgListener) {

    }


}
