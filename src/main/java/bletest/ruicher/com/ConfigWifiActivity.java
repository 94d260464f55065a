/*
 * Configures a camera device onto a Wi-Fi network through the EZVIZ config SDK's access-point
 * mode, then queries and controls the device through its open HTTP API. onCreate restores the
 * saved SSID and password, fills the serial and verify code from a "data" intent extra, and asks
 * for location permission; onClick routes four buttons to startConfig, getDetail, closeEncrypt and
 * showVideo. The access token and its expiry live in PreferenceUtil: getDetail refreshes them when
 * stale and then re-runs itself, while closeEncrypt and showVideo read whatever token is stored,
 * so getDetail is expected to run first. Results and errors go to textViewLog and toasts.
 */
package bletest.ruicher.com;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bletest.ruicher.com.util.GsonKit;
import bletest.ruicher.com.util.LsToast;
import bletest.ruicher.com.util.PreferenceUtil;
import bletest.ruicher.com.util.StringUtil;

import com.ezviz.sdk.configwifi.EZConfigWifiErrorEnum;
import com.ezviz.sdk.configwifi.EZConfigWifiInfoEnum;
import com.ezviz.sdk.configwifi.EZWiFiConfigManager;
import com.ezviz.sdk.configwifi.ap.ApConfigParam;
import com.ezviz.sdk.configwifi.common.EZConfigWifiCallback;
import com.google.gson.JsonObject;
import com.ixrelix.core.net.CoreBaseListener;
import com.ixrelix.core.net.CoreHttpUtil;
import com.ixrelix.core.net.CoreRequestParams;

/**
 * 配置wifi
 */

public class ConfigWifiActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Inputs for router SSID and password, device serial and device verify code; their trimmed
     * text feeds the config parameters and every API request below.
     */
    private EditText editTextName,editTextPassword,editTextSn,editTextCode;
    private TextView textViewLog;
    /**
     * btnOff and btnShow are shown or hidden from the latest device status that getDetail
     * receives.
     */
    private Button btnStart,btnDetail,btnOff,btnShow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_wifi);
        editTextName = findViewById(R.id.activity_config_wifi_name_edit);
        editTextPassword = findViewById(R.id.activity_config_wifi_password_edit);
        editTextSn = findViewById(R.id.activity_config_wifi_sn_edit);
        editTextCode = findViewById(R.id.activity_config_wifi_code_edit);
        btnStart = findViewById(R.id.activity_config_wifi_start_btn);
        textViewLog = findViewById(R.id.activity_config_wifi_log);
        btnDetail = findViewById(R.id.activity_config_get_detail);
        btnOff = findViewById(R.id.activity_config_off_encrypt);
        btnShow = findViewById(R.id.activity_config_show);

        // Restore the last SSID and password that startConfig saved; the password is only restored
        // when a saved SSID exists.
        String wifiSsid = PreferenceUtil.getString("wifi_ssid");
        String wifiPwd = PreferenceUtil.getString("wifi_password");

        if(!StringUtil.isEmpty(wifiSsid)){
            editTextName.setText(wifiSsid);
            editTextPassword.setText(wifiPwd);
        }
        // If no saved SSID was restored, fall back to the SSID of the currently connected network,
        // which may itself be empty.
        if(StringUtil.isEmpty(editTextName)){
            editTextName.setText(getWIFISSID(this));
        }

        Intent intent = getIntent();
        // The "data" extra is split on carriage returns and its second and third parts become the
        // serial and verify code, e.g. "X\rSN01\rCODE1" gives SN01 and CODE1; fewer than three
        // parts, or a null extra, throws inside the try and leaves both fields unchanged.
        if(intent != null && intent.hasExtra("data")){
            String stringExtra = intent.getStringExtra("data");
            try {
                String[] result = stringExtra.split("\r");
                editTextSn.setText(result[1].trim());
                editTextCode.setText(result[2].trim());
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Fine location is requested with request code 1; the config callback below reports a
        // possibly missing location permission as one of its errors.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the four actions; any other id is ignored.
        switch (view.getId()){
            case R.id.activity_config_wifi_start_btn:
                startConfig();
                break;
            case R.id.activity_config_get_detail:
                getDetail();
                break;
            case R.id.activity_config_off_encrypt:
                closeEncrypt();
                break;
            case R.id.activity_config_show:
                showVideo();
                break;
            default:
                break;
        }
    }

    /**
     * 开始配网
     */
    public void startConfig(){
       // All four fields must be non-empty before anything is saved or started.
       if(StringUtil.isEmpty(editTextName) || StringUtil.isEmpty(editTextPassword) || StringUtil.isEmpty(editTextSn) ||StringUtil.isEmpty(editTextCode)){
        LsToast.show("wifi的名称密码和设备sn码均不能为空");
       }else{

        // The SSID and password are saved before configuring, so onCreate can prefill them next
        // time even if this attempt fails.
        PreferenceUtil.putString("wifi_ssid",editTextName.getText().toString().trim());
        PreferenceUtil.putString("wifi_password",editTextPassword.getText().toString().trim());

        textViewLog.setText("开始配置wifi");

        try {
            EZWiFiConfigManager.showLog(true);
            ApConfigParam param = new ApConfigParam();
            param.routerWifiSsid = editTextName.getText().toString().trim();
            param.routerWifiPwd = editTextPassword.getText().toString().trim();
            param.deviceSerial = editTextSn.getText().toString().trim();
            param.deviceVerifyCode = editTextCode.getText().toString().trim();
            // The device's own hotspot is derived by prefixing the serial and verify code with
            // "EZVIZ_", e.g. serial ABC123 and code XYZ give hotspot EZVIZ_ABC123 with password
            // EZVIZ_XYZ.
            param.deviceHotspotSsid = "EZVIZ_" + param.deviceSerial;
            param.deviceHotspotPwd = "EZVIZ_" + param.deviceVerifyCode;
            param.autoConnect = true;
            // The callback is the only result path: info codes report progress and error codes
            // report failure.
            EZWiFiConfigManager.startAPConfig(MyApplication.getInstance(), param, new EZConfigWifiCallback() {
                @Override
                public void onInfo(int info, String infoDescription) {
                    super.onInfo(info, infoDescription);
                    // Reaching the stage where the configuration has been sent to the device
                    // counts as success, and AP config is stopped there; other info codes are left
                    // to the SDK's own handling.
                    if(info==EZConfigWifiInfoEnum.CONNECTING_SENT_CONFIGURATION_TO_DEVICE.code) {
                        textViewLog.setText("配网成功");
                        EZWiFiConfigManager.stopAPConfig();
                    }
                }
                @Override
                public void onError(int error, String description) {
                    super.onError(error, description);
                    // Only a timeout stops AP config; the permission and verify-code errors just
                    // show a message, and any other error code shows nothing here.
                    if(error == EZConfigWifiErrorEnum.CONFIG_TIMEOUT.code) {
                        textViewLog.setText("配网超时");
                        EZWiFiConfigManager.stopAPConfig();
                    } else if(error== EZConfigWifiErrorEnum.MAY_LACK_LOCATION_PERMISSION.code) {
                        textViewLog.setText("授予app定位权限，并打开定位开关");
                    } else if(error== EZConfigWifiErrorEnum.WRONG_DEVICE_VERIFY_CODE.code) {
                        textViewLog.setText("验证码输入错误");
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
       }
    }

    /**
     * 获取当前wifi名称
     */
    public String getWIFISSID(Activity activity) {
        // Starts empty so that any failure, including no active network where getActiveNetworkInfo
        // returns null, returns an empty string.
        String ssid = "";
        try {
            ConnectivityManager conMan = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            assert conMan != null;
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();

            // The SSID comes from the active network's extra info with its quotes stripped, e.g.
            // "\"Home\"" becomes Home.
            if (netInfo.isConnected()) {
                if (netInfo.getExtraInfo() != null)
                    ssid = netInfo.getExtraInfo().replace("\"", "");
            }
        } catch (Exception ignored) {
        }
        return ssid;
    }


    /**
     * 获取设备状态
     */
    public void getDetail(){
        // The token and expiry are read fresh on each call, so the recursive call after a refresh
        // sees the new values.
        String accessToken = PreferenceUtil.getString("accessToken");
        long accessTokenExpireTime = PreferenceUtil.getLong("accessTokenExpireTime");
        long curTime = System.currentTimeMillis();
        // A stored expiry earlier than the current time in milliseconds triggers a token request
        // before any device query.
        if(curTime > accessTokenExpireTime){
            // UI updates go through runOnUiThread because getDetail is also re-entered from the
            // token request's callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewLog.setText("获取accessToken中……");
                }
            });
            CoreRequestParams params = new CoreRequestParams();
            params.put("appKey","YOUR_APP_KEY");//换成自己的appKey
            params.put("appSecret","YOUR_APP_SECRET");//换成自己的appSecret
            CoreHttpUtil.post(params, "https://open.ys7.com/api/lapp/token/get", new CoreBaseListener() {
                @Override
                public void onComplete(final String context) {
                    try {
                        JsonObject jo = GsonKit.parse(context, JsonObject.class);
                        // A code of 200 counts as success: the token and expiry are saved and
                        // getDetail runs again, now taking the device-info branch if the new
                        // expiry lies ahead of the clock.
                        if(jo.get("code").getAsInt() == 200){
                            String token = jo.get("data").getAsJsonObject().get("accessToken").getAsString();
                            long expireTime = jo.get("data").getAsJsonObject().get("expireTime").getAsLong();
                            PreferenceUtil.putString("accessToken",token);
                            PreferenceUtil.putLong("accessTokenExpireTime",expireTime);
                            getDetail();
                        }else{
                            LsToast.show(jo.get("msg").getAsString());
                            final String finalMsg = jo.get("msg").getAsString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textViewLog.setText(finalMsg);
                                }
                            });
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(String err) {
                    LsToast.show(err);
                }
            });
        }else{
            // With a current token, the serial and verify code must both be filled, though only
            // the serial is sent.
            if(StringUtil.isEmpty(editTextSn) || StringUtil.isEmpty(editTextCode)){
                LsToast.show("设备sn码和验证码均不能为空");
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewLog.setText("获取设备状态中……");
                    }
                });
                String deviceSerial = editTextSn.getText().toString().trim();
                CoreRequestParams params = new CoreRequestParams();
                params.put("accessToken",accessToken);
                params.put("deviceSerial",deviceSerial);

                CoreHttpUtil.post(params, "https://open.ys7.com/api/lapp/device/info", new CoreBaseListener() {
                    @Override
                    public void onComplete(String context) {
                        try {
                            JsonObject jo = GsonKit.parse(context, JsonObject.class);
                            // On success the data object must hold status, isEncrypt, deviceName
                            // and signal; any missing one throws and the catch below shows the
                            // exception message instead.
                            if(jo.get("code").getAsInt() == 200){
                                int status = jo.get("data").getAsJsonObject().get("status").getAsInt();
                                int isEncrypt = jo.get("data").getAsJsonObject().get("isEncrypt").getAsInt();
                                String deviceName = jo.get("data").getAsJsonObject().get("deviceName").getAsString();
                                String signal = jo.get("data").getAsJsonObject().get("signal").getAsString();
                                String msg = "";
                                msg = msg + "设备名称："+deviceName;
                                msg = msg + "\n";
                                // status 1 reads as online and isEncrypt 1 as encrypted; every
                                // other value reads as offline or unencrypted.
                                msg = msg + "在线状态："+(status==1?"在线":"离线");
                                msg = msg + "\n";
                                msg = msg + "是否加密："+(isEncrypt==1?"加密":"未加密");
                                msg = msg + "\n";
                                msg = msg + "信号强度："+(signal);
                                msg = msg + "\n";
                                final String finalMsg = msg;
                                // An encrypted device shows the button that turns encryption off,
                                // and an online device shows the live-video button; otherwise each
                                // is hidden.
                                final boolean showOffBtn = isEncrypt==1;
                                final boolean showShowBtn = status==1;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(showOffBtn){
                                            btnOff.setVisibility(View.VISIBLE);
                                        }else{
                                            btnOff.setVisibility(View.GONE);
                                        }
                                        textViewLog.setText(finalMsg);
                                        if(showShowBtn){
                                            btnShow.setVisibility(View.VISIBLE);
                                        }else{
                                            btnShow.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }else{
                                final String finalMsg = jo.get("msg").getAsString();
                                LsToast.show(finalMsg);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewLog.setText(finalMsg);
                                    }
                                });
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            final String finalMsg = e.getLocalizedMessage();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textViewLog.setText(finalMsg);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String err) {
                        LsToast.show(err);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewLog.setText(err);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * 关闭加密
     */
    public void closeEncrypt(){
        // Uses the stored token without the expiry check getDetail performs, and sends the verify
        // code under the name validateCode.
        String accessToken = PreferenceUtil.getString("accessToken");
        String deviceSerial = editTextSn.getText().toString().trim();
        String validateCode = editTextCode.getText().toString().trim();
        CoreRequestParams params = new CoreRequestParams();
        params.put("accessToken",accessToken);
        params.put("deviceSerial",deviceSerial);
        params.put("validateCode",validateCode);

        CoreHttpUtil.post(params, "https://open.ys7.com/api/lapp/device/encrypt/off", new CoreBaseListener() {
            @Override
            public void onComplete(String context) {
                try {
                    JsonObject jo = GsonKit.parse(context, JsonObject.class);
                    // Success only shows a toast; button visibility stays as it was until
                    // getDetail runs again.
                    if(jo.get("code").getAsInt() == 200){
                        LsToast.show("加密已关闭，可以点击重新获取最新状态。");
                    }else{
                        LsToast.show(jo.get("msg").getAsString());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String err) {
                LsToast.show(err);
            }
        });
    }

    /**
     * 打开视频
     */
    private void showVideo(){
        // Builds the live-view page address from the stored token and serial with autoplay, audio
        // and hd set on channel 1, and passes it to WebActivity in the "url" extra.
        String accessToken = PreferenceUtil.getString("accessToken");
        String url = "https://open.ys7.com/ezopen/h5/live?autoplay=1&audio=1&accessToken="+accessToken+"&hd=1&deviceSerial="+editTextSn.getText().toString().trim()+"&channelNo=1";
        Intent intentWeb = new Intent();
        intentWeb.setClass(this, WebActivity.class);
        intentWeb.putExtra("url", url);
        startActivity(intentWeb);
    }
}
