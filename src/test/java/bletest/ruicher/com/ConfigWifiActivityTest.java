/*
 * Robolectric tests that reach ConfigWifiActivity the way a user does, through MainActivity's
 * configure button, against the service that TestSupport starts before each test and stops after
 * it. They cover filling the form from the launch extra, the preferences and the active network;
 * the AP set-up and its errors; the status query and its cached token; turning encryption off; and
 * opening the live view. Replies arrive asynchronously, so checks on them wait for the log or
 * toast text.
 */
package bletest.ruicher.com;

import static bletest.ruicher.com.TestSupport.text;
import static bletest.ruicher.com.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import bletest.ruicher.com.util.PreferenceUtil;
import standin.StandInService;

@RunWith(RobolectricTestRunner.class)
public class ConfigWifiActivityTest {

    private StandInService service;
    private ConfigWifiActivity wifi;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
    }

    @After
    public void tearDown() {
        service.stop();
        // One test shortens the AP timeout through this property; clearing it keeps later tests on
        // the default.
        System.clearProperty("ezviz.ap.timeout");
    }

    /**
     * The activity is launched with the exact intent MainActivity started, plus an optional "data"
     * extra, so it sees whatever MainActivity put in that intent.
     */
    private void open(String data) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.config_wifi_btn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (data != null) {
            intent.putExtra("data", data);
        }
        wifi = Robolectric.buildActivity(ConfigWifiActivity.class, intent).setup().get();
    }



    private void click(int id) {
        wifi.findViewById(id).performClick();
    }

    private void waitForLog(String part) throws InterruptedException {
        TestSupport.waitFor(() -> text(wifi, R.id.activity_config_wifi_log).contains(part));
    }

    private boolean shown(int id) {
        return wifi.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void fieldsArePrefilled() {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The SSID is given with surrounding quotes, as Android reports it, and the name field is
        // expected without them.
        shadowOf(network).setExtraInfo("\"CafeWifi\"");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // The data extra is split on \r: the second part fills the serial field and the third
        // fills the code field.
        open("x\rSN1\rCODE1");
        assertEquals("CafeWifi", text(wifi, R.id.activity_config_wifi_name_edit));
        assertEquals("SN1", text(wifi, R.id.activity_config_wifi_sn_edit));
        assertEquals("CODE1", text(wifi, R.id.activity_config_wifi_code_edit));
        // Location is not granted in this test, so opening the screen requests fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(wifi).getLastRequestedPermission().requestedPermissions[0]);

        PreferenceUtil.putString("wifi_ssid", "HomeWifi");
        PreferenceUtil.putString("wifi_password", "pw123");
        // The active network still reports CafeWifi here, so the saved SSID is expected to win
        // over it.
        open(null);
        assertEquals("HomeWifi", text(wifi, R.id.activity_config_wifi_name_edit));
        assertEquals("pw123", text(wifi, R.id.activity_config_wifi_password_edit));
    }

    @Test
    public void apSetUpPutsTheCameraOnline() throws Exception {
        grantLocation();
        open("x\rSN1\rCODE1");
        type(wifi, R.id.activity_config_wifi_name_edit, "Office");
        type(wifi, R.id.activity_config_wifi_password_edit, "office-pw");
        click(R.id.activity_config_wifi_start_btn);
        // Checked without waiting: the log text is set and the inputs are saved as soon as the
        // button is clicked.
        assertEquals("开始配置wifi", text(wifi, R.id.activity_config_wifi_log));
        assertEquals("Office", PreferenceUtil.getString("wifi_ssid"));
        assertEquals("office-pw", PreferenceUtil.getString("wifi_password"));
        waitForLog("配网成功");

        click(R.id.activity_config_get_detail);
        waitForLog("在线状态：在线");
    }

    @Test
    public void apSetUpReportsItsErrors() throws Exception {
        open("x\rSN1\rWRONG");
        type(wifi, R.id.activity_config_wifi_name_edit, "Office");
        type(wifi, R.id.activity_config_wifi_password_edit, "office-pw");
        click(R.id.activity_config_wifi_start_btn);
        // Without location permission the start is refused before the code is checked.
        waitForLog("授予app定位权限，并打开定位开关");

        grantLocation();
        click(R.id.activity_config_wifi_start_btn);
        waitForLog("验证码输入错误");

        // A 1500 ms limit makes the timeout path finish quickly; with serial SN9 the set-up is
        // expected to time out.
        System.setProperty("ezviz.ap.timeout", "1500");
        type(wifi, R.id.activity_config_wifi_sn_edit, "SN9");
        click(R.id.activity_config_wifi_start_btn);
        waitForLog("配网超时");

        type(wifi, R.id.activity_config_wifi_sn_edit, "");
        click(R.id.activity_config_wifi_start_btn);
        // An empty serial is rejected at once with a toast, so no waiting is needed.
        assertEquals("wifi的名称密码和设备sn码均不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusFetchesATokenAndShowsTheDevice() throws Exception {
        open("x\rSN1\rCODE1");
        click(R.id.activity_config_get_detail);
        waitForLog("设备名称：");
        String token = PreferenceUtil.getString("accessToken");
        // The first query fetches an access token and stores it with an expiry time in the future.
        assertTrue(token.length() > 0);
        assertTrue(PreferenceUtil.getLong("accessTokenExpireTime") > System.currentTimeMillis());
        assertEquals("设备名称：客厅摄像头\n在线状态：离线\n是否加密：加密\n信号强度：80%\n",
                text(wifi, R.id.activity_config_wifi_log));
        // For an encrypted device, the button that turns encryption off is shown and the live-view
        // button is hidden.
        assertTrue(shown(R.id.activity_config_off_encrypt));
        assertTrue(!shown(R.id.activity_config_show));

        type(wifi, R.id.activity_config_wifi_sn_edit, "SN9");
        click(R.id.activity_config_get_detail);
        waitForLog("设备不存在");

        type(wifi, R.id.activity_config_wifi_sn_edit, "SN2");
        click(R.id.activity_config_get_detail);
        waitForLog("在线状态：在线");
        // The token is the same as before, so a second query reuses the stored token rather than
        // fetching a new one.
        assertEquals(token, PreferenceUtil.getString("accessToken"));
        assertTrue(!shown(R.id.activity_config_off_encrypt));
        assertTrue(shown(R.id.activity_config_show));

        click(R.id.activity_config_show);
        Intent live = shadowOf(wifi).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), live.getComponent().getClassName());
        // The live view opens WebActivity with a complete "url" extra built from the token and
        // serial, which WebActivity loads as given.
        assertEquals("https://open.ys7.com/ezopen/h5/live?autoplay=1&audio=1&accessToken=" + token
                + "&hd=1&deviceSerial=SN2&channelNo=1", live.getStringExtra("url"));
    }

    @Test
    public void encryptionCanBeTurnedOff() throws Exception {
        open("x\rSN1\rWRONG");
        click(R.id.activity_config_get_detail);
        waitForLog("是否加密：加密");

        click(R.id.activity_config_off_encrypt);
        // With the wrong code the request fails, and only a toast reports it.
        TestSupport.waitFor(() -> "设备验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        // The code field is read at click time, so correcting it lets the next attempt succeed.
        type(wifi, R.id.activity_config_wifi_code_edit, "CODE1");
        click(R.id.activity_config_off_encrypt);
        TestSupport.waitFor(() -> "加密已关闭，可以点击重新获取最新状态。".equals(ShadowToast.getTextOfLatestToast()));
        // The status has to be fetched again before it shows encryption off.
        click(R.id.activity_config_get_detail);
        waitForLog("是否加密：未加密");
        assertTrue(!shown(R.id.activity_config_off_encrypt));
    }
}
