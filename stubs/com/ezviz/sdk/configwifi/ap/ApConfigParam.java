package com.ezviz.sdk.configwifi.ap;

/**
 * Stand-in for the camera maker's AP Wi-Fi set-up SDK (not served anywhere): what one AP set-up
 * sends to the camera.
 */
public class ApConfigParam {
    public String routerWifiSsid;
    public String routerWifiPwd;
    public String deviceSerial;
    public String deviceVerifyCode;
    public String deviceHotspotSsid;
    public String deviceHotspotPwd;
    public boolean autoConnect;
}
