/*
 * Covers the two uses of the ZigBee MAC on MainActivity: filling the fields from a scanned QR
 * code, and opening the web query page. The scan test goes through the camera permission request,
 * then has CaptureActivity decode a synthetic NV21 preview frame and return a result intent. It
 * then feeds hand-made results to MainActivity and MainActivityYuzhi to show how each kind of text
 * is applied. The web test checks the empty-field toast and the URL that WebActivity loads.
 */
package bletest.ruicher.com;

import static bletest.ruicher.com.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import bletest.ruicher.com.zbar.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanAndWebQueryTest {

    /**
     * A pipe-separated code; after a scan, its fourth field fills the ZigBee field and its fifth
     * fills the Bluetooth field with colons inserted, for example 60640591643B becomes
     * 60:64:05:91:64:3B.
     */
    private static final String RC = "RC|DPM|x|00124B001B577DE8|60640591643B";


    /** A 640x480 NV21 preview frame showing a QR code of the text. */
    private static byte[] previewFrame(String text) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 holds a full-size Y plane followed by a half-size interleaved chroma plane: 640*480
        // = 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // Luma 0xFF gives a white background and chroma 0x80 is neutral, so the picture is plain
        // grey-scale.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 0x80);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                if (qr.get(x, y)) {
                    // Dark modules are drawn as luma 0, offset 120 across and 40 down, which
                    // centres the 400x400 code: (640-400)/2 = 120 and (480-400)/2 = 40.
                    frame[(y + 40) * 640 + x + 120] = 0;
                }
            }
        }
        return frame;
    }

    private static Intent result(String text) {
        return new Intent().putExtra("result", text);
    }

    @Test
    public void scansAQrCodeAndAppliesTheResult() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.scan_btn).performClick();
        // The first click only asks for the camera permission, because it has not been granted
        // yet.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("你拒绝了权限申请，可能无法打开相机扫码哟！", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.scan_btn).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
        // The camera sits in a private field of CaptureActivity and is read by reflection so the
        // test can push preview frames through its shadow.
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture.get());
        // An all-zero frame holds no code, so the activity stays open.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertTrue(!capture.get().isFinishing());
        shadowOf(camera).invokePreviewCallback(previewFrame(RC));
        assertTrue(capture.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        Intent data = shadowOf(capture.get()).getResultIntent();
        capture.pause().stop().destroy();
        // Destroying CaptureActivity must release the camera.
        assertTrue(shadowOf(camera).isReleased());

        // The result comes back with the same intent that started the scan, as it would from
        // CaptureActivity.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, data);
        assertEquals("60:64:05:91:64:3B", text(main, R.id.scan_content_text));
        assertEquals("00124B001B577DE8", text(main, R.id.scan_content_zigbee));
        assertEquals("203", text(main, R.id.scan_content_class));

        // The text ysSN1 fills no field here; instead it opens ConfigWifiActivity and is passed on
        // as the data extra.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result("ysSN1"));
        Intent wifi = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigWifiActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals("ysSN1", wifi.getStringExtra("data"));

        // A plain colon-separated MAC goes straight into the Bluetooth field.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result("11:22:33:44:55:66"));
        assertEquals("11:22:33:44:55:66", text(main, R.id.scan_content_text));

        MainActivityYuzhi yuzhi = Robolectric.buildActivity(MainActivityYuzhi.class).setup().get();
        // On the threshold screen the same code shows only the last six characters of the ZigBee
        // MAC and starts connecting straight away.
        shadowOf(yuzhi).receiveResult(new Intent(yuzhi, CaptureActivity.class), Activity.RESULT_OK, result(RC));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("577DE8", text(yuzhi, R.id.cur_zigbee_last_mac));
        assertEquals("蓝牙连接中……", text(yuzhi, R.id.bluetooth_btn));
    }

    @Test
    public void webQueryOpensTheQueryPageForTheZigBeeMac() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.scan_content_zigbee)).setText("");
        // With the ZigBee field empty, the button is expected to show this toast.
        main.findViewById(R.id.web_query_btn).performClick();
        assertEquals("ZigBee mac不能为空", ShadowToast.getTextOfLatestToast());

        ((TextView) main.findViewById(R.id.scan_content_zigbee)).setText("00124B001B577DE8");
        main.findViewById(R.id.web_query_btn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity's WebView is the first child of the content frame, so the test finds it
        // without an id.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded URL ends with the ZigBee MAC as the mac query parameter.
        assertEquals("http://service.example/socket/query?mac=00124B001B577DE8", shadowOf(webView).getLastLoadedUrl());
    }
}
