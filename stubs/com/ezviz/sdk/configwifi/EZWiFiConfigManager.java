package com.ezviz.sdk.configwifi;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ezviz.sdk.configwifi.ap.ApConfigParam;
import com.ezviz.sdk.configwifi.common.EZConfigWifiCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the camera maker's AP Wi-Fi set-up SDK (not served anywhere). A set-up runs on a
 * background thread and calls back on the main thread: without ACCESS_FINE_LOCATION it reports
 * MAY_LACK_LOCATION_PERMISSION; else it POSTs the hotspot name and password, serial, verify code
 * and router SSID and password to the camera at the URL in the system property ezviz.ap.url (the
 * stand-in service's /ap/config), once a second until the camera answers: 200 gives
 * CONNECTING_SENT_CONFIGURATION_TO_DEVICE, 403 WRONG_DEVICE_VERIFY_CODE. A camera that does not
 * answer (no such hotspot, or no URL set) within ezviz.ap.timeout ms (60000 unless set) gives
 * CONFIG_TIMEOUT.
 */
public class EZWiFiConfigManager {

    public static final String DEVICE_URL_PROPERTY = "ezviz.ap.url";
    public static final String TIMEOUT_PROPERTY = "ezviz.ap.timeout";
    private static final String TAG = "EZWiFiConfigManager";

    private static boolean showLog = false;
    private static Thread running;

    public static void showLog(boolean show) {
        showLog = show;
    }

    public static synchronized void startAPConfig(final Application application, final ApConfigParam param,
                                                  final EZConfigWifiCallback callback) {
        stopAPConfig();
        running = new Thread() {
            @Override
            public void run() {
                if (application.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    report(this, callback, false, EZConfigWifiErrorEnum.MAY_LACK_LOCATION_PERMISSION.code);
                    return;
                }
                long deadline = System.currentTimeMillis() + Long.getLong(TIMEOUT_PROPERTY, 60000);
                while (true) {
                    int status = send(param);
                    if (status == 200) {
                        report(this, callback, true, EZConfigWifiInfoEnum.CONNECTING_SENT_CONFIGURATION_TO_DEVICE.code);
                        return;
                    }
                    if (status == 403) {
                        report(this, callback, false, EZConfigWifiErrorEnum.WRONG_DEVICE_VERIFY_CODE.code);
                        return;
                    }
                    if (System.currentTimeMillis() > deadline) {
                        report(this, callback, false, EZConfigWifiErrorEnum.CONFIG_TIMEOUT.code);
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        running.start();
    }

    public static synchronized void stopAPConfig() {
        if (running != null) {
            running.interrupt();
            running = null;
        }
    }

    /**
     * The camera's HTTP status, or -1 when no camera answered.
     */
    private static int send(ApConfigParam param) {
        String url = System.getProperty(DEVICE_URL_PROPERTY);
        if (url == null) {
            return -1;
        }
        try {
            String body = "hotspotSsid=" + URLEncoder.encode(param.deviceHotspotSsid, "UTF-8")
                    + "&hotspotPwd=" + URLEncoder.encode(param.deviceHotspotPwd, "UTF-8")
                    + "&deviceSerial=" + URLEncoder.encode(param.deviceSerial, "UTF-8")
                    + "&verifyCode=" + URLEncoder.encode(param.deviceVerifyCode, "UTF-8")
                    + "&routerSsid=" + URLEncoder.encode(param.routerWifiSsid, "UTF-8")
                    + "&routerPwd=" + URLEncoder.encode(param.routerWifiPwd, "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes("UTF-8"));
            int status = conn.getResponseCode();
            conn.disconnect();
            log("camera answered " + status);
            return status;
        } catch (Exception e) {
            log("no camera answered: " + e);
            return -1;
        }
    }

    private static void report(final Thread owner, final EZConfigWifiCallback callback, final boolean info,
                               final int code) {
        log((info ? "info " : "error ") + code);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != owner) {
                    return;
                }
                if (info) {
                    callback.onInfo(code, "");
                } else {
                    callback.onError(code, "");
                }
            }
        });
    }

    private static void log(String msg) {
        if (showLog) {
            Log.d(TAG, msg);
        }
    }
}
