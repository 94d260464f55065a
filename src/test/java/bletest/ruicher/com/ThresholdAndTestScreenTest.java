/*
 * Drives two screens over BLE. MainActivityYuzhi sends warning and power-off thresholds to the
 * device and shows the values reported back. MainActivityTest sends a fixed frame and decrypts the
 * reply. Both tests create a TestSupport.BleModule before the activity so the shadow adapter and
 * device exist when the screen connects. idleFor moves the main looper's clock forward one second
 * to run each screen's delayed work, such as updating the threshold description.
 */
package bletest.ruicher.com;

import static bletest.ruicher.com.TestSupport.bytes;
import static bletest.ruicher.com.TestSupport.click;
import static bletest.ruicher.com.TestSupport.text;
import static bletest.ruicher.com.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import bletest.ruicher.com.TestSupport.BleModule;
import bletest.ruicher.com.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class ThresholdAndTestScreenTest {

    private static final String MAC = "AA:BB:CC:DD:EE:FF";

    /**
     * Holds whichever screen the running test builds.
     */
    private Activity screen;




    @Test
    public void thresholdsAreSentAndTheDevicesAreShown() {
        BleModule module = new BleModule(MAC);
        screen = Robolectric.buildActivity(MainActivityYuzhi.class).setup().get();
        type(screen, R.id.scan_content_text, MAC);
        type(screen, R.id.scan_content_class, "203");
        type(screen, R.id.scan_content_zigbee, "00124B001B577DE8");
        type(screen, R.id.scan_content_key, "1");
        click(screen, R.id.bluetooth_send);
        // Sending needs both threshold fields filled, and this check applies even before any
        // connection exists.
        assertEquals("请输入警告阈值和断电阈值后再发送指令！", ShadowToast.getTextOfLatestToast());

        click(screen, R.id.bluetooth_btn);
        module.accept();
        // Runs the work the screen schedules for a second later, which sets the
        // waiting-for-thresholds description.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(screen, R.id.cur_device_yuzhi_dsc).startsWith("正在等待设备上传当前阈值："));

        type(screen, R.id.edit_waring_value, "10");
        type(screen, R.id.edit_break_value, "20");
        click(screen, R.id.bluetooth_send);
        // The typed thresholds 10 and 20 appear as 0x0A and 0x14 in bytes 13 and 15 of the frame.
        assertArrayEquals(bytes(0x12, 0xCB, 0x00, 0x01, 0x00, 0x12, 0x4B, 0x00, 0x1B, 0x57, 0x7D, 0xE8,
                0x01, 0x0A, 0x00, 0x14, 0x00, 0x47), module.received());

        module.send(bytes(0x12, 0xCB, 0x00, 0x02, 0x00, 0x12, 0x4B, 0x00, 0x1B, 0x57, 0x7D, 0xE8,
                0x01, 0x0A, 0x00, 0x14, 0x00, 0x44));
        // The reply carries the same two values, shown in amps.
        assertEquals("警告阈值：10 A\n断电阈值：20 A", text(screen, R.id.cur_device_yuzhi));

        type(screen, R.id.scan_content_class, "222");
        // After a class change and one more second, the description asks for thresholds again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("请设置当前阈值：", text(screen, R.id.cur_device_yuzhi_dsc));

        module.drop();
        // Disconnecting clears both threshold texts.
        assertEquals("", text(screen, R.id.cur_device_yuzhi));
        assertEquals("", text(screen, R.id.cur_device_yuzhi_dsc));
    }

    @Test
    public void testScreenSendsTheFixedFrameAndDecodesTheReply() {
        BleModule module = new BleModule(MAC);
        PreferenceUtil.putString("bluetoothMac", MAC);
        PreferenceUtil.putString("ZigBeeMac", "00124B001B577DE8");
        PreferenceUtil.putString("class", "203");
        // The same preferences are set before building as in MainActivityBleTest.
        screen = Robolectric.buildActivity(MainActivityTest.class).setup().get();
        click(screen, R.id.bluetooth_btn);
        module.accept();

        click(screen, R.id.bluetooth_send);
        assertEquals("DA DA 07 FA FF 01 02 AC D8 DE DE", text(screen, R.id.sendLenText));
        assertArrayEquals(bytes(0xDA, 0xDA, 0x07, 0xFA, 0xFF, 0x01, 0x02, 0xAC, 0xD8, 0xDE, 0xDE), module.received());

        // Content 01 02 03 04 encrypted with pri 7 and key 04, the XOR of the content.
        byte[] reply = bytes(0x0A, 0xCB, 0x00, 0x00, 0x07, 0x04, 0x02, 0x48, 0xAE, 0x98);
        // Sent as a copy, so flipping byte 8 below changes an array the first notification never
        // held.
        module.send(reply.clone());
        assertEquals("09 81 AD 9C 40 9A 53 98 E5 2A", text(screen, R.id.recLenText));

        // Changing one encrypted byte makes decryption fail, and the failure text is shown in
        // place of the content.
        reply[8] ^= 0x10;
        module.send(reply);
        assertEquals("解密失败", text(screen, R.id.recLenText));
    }
}
