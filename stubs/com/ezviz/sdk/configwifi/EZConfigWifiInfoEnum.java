package com.ezviz.sdk.configwifi;

/**
 * Stand-in for the camera maker's AP Wi-Fi set-up SDK (not served anywhere): progress codes.
 */
public enum EZConfigWifiInfoEnum {
    CONNECTING_SENT_CONFIGURATION_TO_DEVICE(1);

    public final int code;

    EZConfigWifiInfoEnum(int code) {
        this.code = code;
    }
}
