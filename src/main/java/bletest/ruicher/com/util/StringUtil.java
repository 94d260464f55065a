/*
 * Adds blank checks and little-endian int reading to the core StringUtil.
 */
package bletest.ruicher.com.util;

import android.widget.TextView;

/**
 * bytesToHexString 等来自核心库的 StringUtil
 */
public class StringUtil extends com.ixrelix.core.utils.StringUtil {

    /**
     * null 或去掉首尾空白后为空
     */
    public static boolean isEmpty(String str) {
        // trim makes whitespace-only text such as "  " count as empty.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isEmpty(TextView textView) {
        return isEmpty(textView.getText().toString());
    }

    /**
     * 从 offset 起的4个字节按小端读成 int，如 {0x0A, 0x01, 0, 0} 得到 266
     */
    public static int bytesToInt(byte[] b, int offset) {
        // Needs offset + 3 < b.length. Masking with 0xFF makes (byte) 0xFF add 255 rather than
        // sign bits.
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8
                | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }
}
