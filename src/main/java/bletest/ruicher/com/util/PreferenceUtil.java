/*
 * Reads and writes single values in the private "config" preferences of the running
 * CoreApplication. The preferences are fetched on each call, so this works only after
 * CoreApplication.onCreate has run.
 */
package bletest.ruicher.com.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrelix.core.app.CoreApplication;

/**
 * 应用的 SharedPreferences 读写
 */
public class PreferenceUtil {

    private static SharedPreferences preferences() {
        return CoreApplication.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * 未设置时返回 ""
     */
    public static String getString(String key) {
        return preferences().getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after a put sees the new value.
        preferences().edit().putString(key, value).apply();
    }

    /**
     * 未设置时返回 0
     */
    public static long getLong(String key) {
        return preferences().getLong(key, 0);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }
}
