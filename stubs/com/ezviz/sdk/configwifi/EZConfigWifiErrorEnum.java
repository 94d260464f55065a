package com.ezviz.sdk.configwifi;

/**
 * Stand-in for the camera maker's AP Wi-Fi set-up SDK (not served anywhere): error codes.
 */
public enum EZConfigWifiErrorEnum {
    CONFIG_TIMEOUT(1),
    MAY_LACK_LOCATION_PERMISSION(2),
    WRONG_DEVICE_VERIFY_CODE(3);

    public final int code;

    EZConfigWifiErrorEnum(int code) {
        this.code = code;
    }
}
