/*
 * Mutable record of one device seen over UDP, filled from heartbeat packets and kept in a map
 * keyed by its MAC string.
 */
package bletest.ruicher.com.bean;

public class UdpDeviceBean {
    private String mac;
    private int deviceClass;//设备类型，大网关为1 ，udp设备心跳为：101
    /**
     * Priority taken from header byte 6 and stored unsigned, so it ranges 0 to 255.
     */
    private int pri;
    private int state;
    private long lastReceiveTime;//最后一条数据接收时间
    private String ip;//ip
    /**
     * Final byte of the MAC as received, kept apart from the hex string.
     */
    private byte lastMac;
    /**
     * For host-class heartbeats this is decoded from payload bytes 7 and 8.
     */
    private int panid;
    private int port;
    /**
     * Time in milliseconds of the most recent heartbeat, used to measure the gap to the next one.
     */
    private long lastTime;

    /**
     * Longest gap in whole seconds seen between two heartbeats; starting at 0 means any gap of one
     * second or more is recorded.
     */
    private int maxTime=0;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(int deviceClass) {
        this.deviceClass = deviceClass;
    }

    public int getPri() {
        return pri;
    }

    public void setPri(int pri) {
        this.pri = pri;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getLastReceiveTime() {
        return lastReceiveTime;
    }

    public void setLastReceiveTime(long lastReceiveTime) {
        this.lastReceiveTime = lastReceiveTime;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public byte getLastMac() {
        return lastMac;
    }

    public void setLastMac(byte lastMac) {
        this.lastMac = lastMac;
    }

    public int getPanid() {
        return panid;
    }

    public void setPanid(int panid) {
        this.panid = panid;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public int getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }
}
