package bletest.ruicher.com.util;

/**
 * Frame content cipher of the LAN and BLE devices.
 *
 * Scheme: every byte is XORed with a key stream k, where k[0] = pri ^ key and
 * k[i + 1] = (k[i] * 5 + 0x3B) & 0xFF. XOR is its own inverse, so the same steps applied to the
 * plain content give the encrypted content. The check byte is the XOR of all plain bytes. A sender
 * sets the header's key to the check byte of its plain content and encrypts with that key, so a
 * frame is valid when decode returns the header's key.
 */
public class RcEncryption {

    /**
     * Decrypts data in place and returns the check byte of the decrypted data.
     */
    public static byte decode(byte pri, byte key, byte[] data) {
        byte k = (byte) (pri ^ key);
        byte check = 0;
        for (int i = 0; i < data.length; i++) {
            data[i] ^= k;
            check ^= data[i];
            k = (byte) (k * 5 + 0x3B);
        }
        return check;
    }
}
