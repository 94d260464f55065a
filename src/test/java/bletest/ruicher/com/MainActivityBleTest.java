/*
 * Drives MainActivity's Bluetooth LE link against a TestSupport.BleModule played through
 * Robolectric's shadows. setUp saves the module MAC, the ZigBee MAC and the device class to
 * preferences before building the activity, so creating the screen restores them. Each test clicks
 * connect and has the module accept the newest GATT connection before any frame is written or
 * notified. The tests cover the connect and disconnect labels, the adapter-off broadcast, the
 * command frame built from the input fields, and a reply joined from two notifications and then
 * checked.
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

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import bletest.ruicher.com.TestSupport.BleModule;
import bletest.ruicher.com.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBleTest {

    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private static final String ZIGBEE = "00124B001B577DE8";

    private BleModule module;
    private MainActivity main;

    @Before
    public void setUp() {
        // Built before the activity so the shadow adapter is enabled and the device for MAC exists
        // when the screen connects.
        module = new BleModule(MAC);
        PreferenceUtil.putString("bluetoothMac", MAC);
        PreferenceUtil.putString("ZigBeeMac", ZIGBEE);
        PreferenceUtil.putString("class", "203");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }




    @Test
    public void restoresFieldsAndDrivesTheLink() {
        assertEquals(MAC, text(main, R.id.scan_content_text));
        assertEquals(ZIGBEE, text(main, R.id.scan_content_zigbee));
        assertEquals("203", text(main, R.id.scan_content_class));
        assertTrue(text(main, R.id.bluetooth_send).endsWith("(v1.0)"));

        // The changed class reaches preferences only once the link is made, as the check after
        // accept shows.
        type(main, R.id.scan_content_class, "222");
        click(main, R.id.bluetooth_btn);
        assertEquals("蓝牙连接中……", text(main, R.id.bluetooth_btn));
        module.accept();
        assertEquals("蓝牙已连接", text(main, R.id.bluetooth_btn));
        assertTrue(main.findViewById(R.id.bluetooth_send).isEnabled());
        assertEquals("222", PreferenceUtil.getString("class"));
        assertEquals(MAC, PreferenceUtil.getString("bluetoothMac"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The broadcast is delivered through the main looper, so the label changes only after the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("蓝牙已关闭", text(main, R.id.bluetooth_btn));

        // Disconnecting takes two steps: the click shows the disconnecting text, and only the
        // module's drop brings back the connect label and disables sending.
        click(main, R.id.bluetooth_btn_break);
        assertEquals("蓝牙断开中……", text(main, R.id.bluetooth_btn));
        module.drop();
        assertEquals("连接蓝牙", text(main, R.id.bluetooth_btn));
        assertTrue(!main.findViewById(R.id.bluetooth_send).isEnabled());

        type(main, R.id.scan_content_text, "bad");
        click(main, R.id.bluetooth_btn);
        assertEquals("无效的设备蓝牙地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsThePackedCommand() {
        click(main, R.id.bluetooth_btn);
        module.accept();
        type(main, R.id.scan_content_key, "1");
        type(main, R.id.scan_content_status, "0");
        type(main, R.id.scan_content_time, "30");
        click(main, R.id.bluetooth_send);
        // The expected frame carries the ZigBee MAC's bytes 00 12 4B 00 1B 57 7D E8 at positions 4
        // to 11, and the same eighteen bytes must reach the module's write characteristic.
        String frame = "12 CB 00 01 00 12 4B 00 1B 57 7D E8 01 00 00 1E 00 47";
        assertEquals(frame, text(main, R.id.sendLenText));
        assertArrayEquals(bytes(0x12, 0xCB, 0x00, 0x01, 0x00, 0x12, 0x4B, 0x00, 0x1B, 0x57, 0x7D, 0xE8,
                0x01, 0x00, 0x00, 0x1E, 0x00, 0x47), module.received());

        // An unknown class is reported in the send text view rather than by a toast.
        type(main, R.id.scan_content_class, "999");
        click(main, R.id.bluetooth_send);
        assertEquals("设备类型错误", text(main, R.id.sendLenText));

        type(main, R.id.scan_content_key, "");
        click(main, R.id.bluetooth_send);
        assertEquals("mac,zigBeeMac,key,cmd均不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void joinsAndParsesTheDeviceState() {
        click(main, R.id.bluetooth_btn);
        module.accept();
        byte[] frame = bytes(0x12, 0xCB, 0x00, 0x02, 0x00, 0x12, 0x4B, 0x00, 0x1B, 0x57, 0x7D, 0xE8,
                0x01, 0x0A, 0x00, 0x14, 0x00, 0x44);
        // Ten bytes and then eight arrive as two notifications, yet the screen shows a single
        // result, so the activity joins them into one eighteen-byte frame.
        module.send(Arrays.copyOfRange(frame, 0, 10), Arrays.copyOfRange(frame, 10, 18));
        // The shown state is bytes 12 to 16 of the frame, followed by JSON holding the class from
        // preferences and the ZigBee MAC.
        assertEquals("01 0A 00 14 00{\"class\":203,\"mac\":\"00124B001B577DE8\",\"state\":\"010A001400\"}",
                text(main, R.id.recLenText));

        // Flipping the low bit of the last byte makes the whole frame fail its check.
        frame[17] ^= 1;
        module.send(frame);
        assertEquals("校验失败", text(main, R.id.recLenText));
    }
}
