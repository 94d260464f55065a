package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for the LAN devices whose UDP heartbeats the LAN screen lists. It sends, for each MAC in
 * turn, a heartbeat frame as RcUdpUtil reads it:
 *
 * <pre>
 * bytes 0-1  device class, little-endian
 * bytes 2-3  0
 * bytes 4-5  total length, little-endian
 * byte 6     pri, counting up
 * byte 7     key: the XOR of the plain content
 * bytes 8..  content, encrypted as RcEncryption states: type 1, the MAC, and for class 1 the
 *            PAN ID little-endian
 * </pre>
 *
 * Usage: java standin.LanDevice host port class intervalMs mac[,mac...] [panId]
 * It sends until it is stopped.
 */
public class LanDevice {

    public static byte[] heartbeat(int deviceClass, int pri, String mac, int panId) {
        int macLen = mac.length() / 2;
        byte[] content = new byte[1 + macLen + (deviceClass == 1 ? 2 : 0)];
        content[0] = 1;
        for (int i = 0; i < macLen; i++) {
            content[1 + i] = (byte) Integer.parseInt(mac.substring(i * 2, i * 2 + 2), 16);
        }
        if (deviceClass == 1) {
            content[content.length - 2] = (byte) panId;
            content[content.length - 1] = (byte) (panId >> 8);
        }
        byte key = 0;
        for (byte b : content) {
            key ^= b;
        }
        byte k = (byte) (pri ^ key);
        for (int i = 0; i < content.length; i++) {
            content[i] ^= k;
            k = (byte) (k * 5 + 0x3B);
        }
        int len = 8 + content.length;
        byte[] frame = new byte[len];
        frame[0] = (byte) deviceClass;
        frame[1] = (byte) (deviceClass >> 8);
        frame[4] = (byte) len;
        frame[5] = (byte) (len >> 8);
        frame[6] = (byte) pri;
        frame[7] = key;
        System.arraycopy(content, 0, frame, 8, content.length);
        return frame;
    }

    public static void main(String[] args) throws Exception {
        InetAddress host = InetAddress.getByName(args[0]);
        int port = Integer.parseInt(args[1]);
        int deviceClass = Integer.parseInt(args[2]);
        long interval = Long.parseLong(args[3]);
        String[] macs = args[4].split(",");
        int panId = args.length > 5 ? Integer.parseInt(args[5]) : 0;
        DatagramSocket socket = new DatagramSocket();
        for (int pri = 1; ; pri = pri % 254 + 1) {
            for (String mac : macs) {
                byte[] frame = heartbeat(deviceClass, pri, mac, panId);
                socket.send(new DatagramPacket(frame, frame.length, host, port));
                System.out.println("sent heartbeat of " + mac);
            }
            Thread.sleep(interval);
        }
    }
}
