/*
 * Reads Wi-Fi and network state through system services taken from MainActivity.getThis()'s
 * application context, so that activity must be available before any method here runs.
 * allowMulticast and closeMulticast share the one static multicast lock and are meant to be
 * paired. Most lookups catch exceptions and fall back to a default value. getIpAddressString
 * serializes the current WifiInfo to JSON with GsonKit and reads its mIpAddress field.
 */
package bletest.ruicher.com.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import bletest.ruicher.com.MainActivity;

import com.google.gson.JsonObject;

/**
 * Wifi管理类。
 */

public class WifiUtils {
    /**
     * The one lock that allowMulticast acquires and closeMulticast releases.
     */
    private static WifiManager.MulticastLock multicastLock;

    /**
     * The application context is used instead of the activity, so the returned manager does not
     * hold on to an activity instance.
     */
    public static WifiManager getWifiManager() {
        return (WifiManager) MainActivity.getThis().getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * A lock still held from an earlier call is kept, so closeMulticast always releases it.
     */
    public static void allowMulticast() {
        // The tag "multicast.test" names the lock, and any failure is only printed.
        try {
            if (multicastLock == null || !multicastLock.isHeld()) {
                multicastLock = getWifiManager().createMulticastLock("multicast.test");
                multicastLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The reference is not cleared after release. A second call on an already-released lock makes
     * the default reference-counted lock throw, and that exception is caught and printed.
     */
    public static void closeMulticast() {
        try {
            if (multicastLock != null) {
                multicastLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 查看当前wifi开关情况 true wifi 开着的
     */
    public static boolean isOpen() {
        return getWifiManager().isWifiEnabled();

    }

    /**
     * The BSSID is normalized by lowercasing, trimming and stripping quotes before its first three
     * octets are compared with a fixed prefix.
     */
    public static boolean isConnectUsrWifi() {
        WifiManager wifiManager = (WifiManager) MainActivity.getThis().getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String bssid = wifiInfo.getBSSID();
        // 未连接wifi时BSSID为null
        return bssid != null && bssid.toLowerCase().trim().replace("\"", "").startsWith("d8:b0:4c");
    }

    public static WifiInfo getCurWifiInfo() {
        WifiManager wifiManager = (WifiManager) MainActivity.getThis().getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /**
     * Android wraps UTF-8 SSIDs in double quotes, and those quotes are removed before returning.
     * If the lookup throws, the empty string is returned.
     */
    public static String getCurWifiSSID() {
        String sid = "";
        try {
            WifiManager wifiManager = (WifiManager) MainActivity.getThis().getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            Log.d("wifiInfo", wifiInfo.toString());
            Log.d("SSID", wifiInfo.getSSID());
            sid = wifiInfo.getSSID();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sid.replace("\"", "");
    }
    /**
     * Returns -1 when the lookup throws.
     */
    public static int getCurWifiNetWorkId() {
        int netWorkId = -1;
        try {
            WifiManager wifiManager = (WifiManager) MainActivity.getThis().getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            Log.d("wifiInfo", wifiInfo.toString());
            Log.d("SSID", wifiInfo.getSSID());
            netWorkId = wifiInfo.getNetworkId();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return netWorkId;
    }

    /**
     * The result is false when there is no active network, the background data setting is off, the
     * active network is not Wi-Fi, or any exception occurs. Otherwise it stays true.
     */
    public static boolean isWifiConnected() {
        boolean is = true;
        try {
            ConnectivityManager mConnectivity = (ConnectivityManager) MainActivity.getThis()
                    .getApplication()
                    .getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // 获取当前活动网络的信息
            NetworkInfo info = mConnectivity.getActiveNetworkInfo();


            if (info == null || !mConnectivity.getBackgroundDataSetting()) {
                is = false;
            } else {
                // 判断当前网络是否为wifi
                int netType = info.getType();
                if (netType != ConnectivityManager.TYPE_WIFI) {
                    is = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            is = false;
        }
        return is;
    }

    /**
     * 获取ip的方法
     */
    public static String getIpAddressString() {
        // The WifiInfo is round-tripped through JSON so its private mIpAddress field can be read
        // by name.
        String string = GsonKit.toJson(getCurWifiInfo());
        JsonObject jsonObject = GsonKit.parse(string, JsonObject.class);
        // If the key is missing, the whole JSON text is returned instead of an address.
        if(jsonObject.has("mIpAddress")){
            string = jsonObject.get("mIpAddress").getAsString();
        }
        return string;
    }


}
