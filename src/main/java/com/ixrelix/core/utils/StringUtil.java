/*
 * Converts byte arrays to hex text and millisecond timestamps to date text.
 */
package com.ixrelix.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

    /**
     * 每个字节两位十六进制，无分隔符，如 {0x0A, (byte)0xFF} 得到 "0aff"
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder builder = new StringBuilder();
        for (byte b : src) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * 时间戳（毫秒）格式化为 "yyyy-MM-dd HH:mm:ss"
     */
    public static String getDateStr2Second(long time) {
        // Uses the default time zone and locale, so 0 gives "1970-01-01 00:00:00" only in UTC. A
        // new formatter for each call avoids sharing SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
