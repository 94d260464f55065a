package com.ezviz.sdk.configwifi.common;

/**
 * Stand-in for the camera maker's AP Wi-Fi set-up SDK (not served anywhere): progress and errors of
 * a set-up, called on the main thread.
 */
public abstract class EZConfigWifiCallback {

    public void onInfo(int code, String description) {
    }

    public void onError(int code, String description) {
    }
}
