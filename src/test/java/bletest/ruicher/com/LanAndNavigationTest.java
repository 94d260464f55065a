/*
 * Drives LANActivity with real UDP heartbeats sent from a loopback socket, and checks where
 * MainActivity's buttons lead. The heartbeat test reaches LANActivity through MainActivity's scan
 * button and waits for the screen's background receiver to bind. It then sends valid, corrupted
 * and short frames and reads the outcome from the list TextView and LANActivity.UdpMap. The pause
 * between two heartbeats from one device sets that device's listed largest gap. The last part
 * closes the screen to show it stops listening, then shows that a new screen starts with an empty
 * list.
 */
package bletest.ruicher.com;

import static bletest.ruicher.com.TestSupport.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import standin.LanDevice;

@RunWith(RobolectricTestRunner.class)
public class LanAndNavigationTest {

    /**
     * Unbound sender socket; JUnit builds a new test instance for each test method, so each test
     * gets its own socket.
     */
    private final DatagramSocket socket;

    public LanAndNavigationTest() throws Exception {
        socket = new DatagramSocket();
    }

    /**
     * Checked send failures are rethrown as AssertionError so this helper can be called inside the
     * BooleanSupplier lambdas given to TestSupport.waitFor, whose getAsBoolean declares no checked
     * exceptions.
     */
    private void send(byte[] frame) {
        try {
            socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(),
                    LANActivity.UDP_RECEIVE_PORT));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String list(LANActivity lan) {
        return ((TextView) lan.findViewById(R.id.lan_udp_msg)).getText().toString();
    }

    /**
     * Returns the intent the click asked Robolectric to start, or null when the click started
     * nothing.
     */
    private static Intent clickFromMain(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listsHeartbeatsWithTheirLargestGap() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<LANActivity> controller =
                Robolectric.buildActivity(LANActivity.class, clickFromMain(main, R.id.lan_san_btn)).setup();
        LANActivity lan = controller.get();
        String wifi = ((TextView) lan.findViewById(R.id.lan_wifi_name)).getText().toString();
        assertTrue(wifi, wifi.startsWith("当前wifi：") && wifi.contains("\n连接状态：") && wifi.contains("\nIP地址："));

        // The channel binds in the background: send until the first heartbeat is listed.
        TestSupport.waitFor(() -> {
            send(LanDevice.heartbeat(1, 1, "A1B2C3D4E5F6", 0x1234));
            // The MAC is sent in upper case but is expected in lower case in the list.
            return list(lan).contains("mac= a1b2c3d4e5f6 最大间隔= 0\n");
        });
        send(LanDevice.heartbeat(1, 2, "112233445566", 0x1234));
        TestSupport.waitFor(() -> list(lan).contains("mac= 112233445566 最大间隔= 0\n"));

        byte[] wrongKey = LanDevice.heartbeat(1, 3, "C0C1C2C3C4C5", 0x1234);
        // Flips bits in byte 7 of a third device's heartbeat; the map size of 2 below shows that
        // neither it nor the short seven-byte frame after it added an entry.
        wrongKey[7] ^= 0x55;
        send(wrongKey);
        send(bytes(1, 0, 0, 0, 7, 0, 3));
        // The 1100 ms wait between A1B2C3D4E5F6's first and second heartbeats is what turns its
        // listed largest gap from 0 into 1.
        Thread.sleep(1100);
        send(LanDevice.heartbeat(1, 4, "A1B2C3D4E5F6", 0x1234));
        TestSupport.waitFor(() -> list(lan).contains("mac= a1b2c3d4e5f6 最大间隔= 1\n"));
        assertEquals(2, LANActivity.UdpMap.size());
        // split drops the trailing empty string after the last newline, so a count of 2 means
        // exactly one line for each accepted device.
        assertEquals(2, list(lan).split("\n").length);

        controller.pause().stop().destroy();
        // A closed screen hears no more heartbeats.
        send(LanDevice.heartbeat(1, 5, "C0C1C2C3C4C5", 0x1234));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list(lan).contains("c0c1c2c3c4c5"));
        // The check below uses equals rather than contains, which shows the new screen lists only
        // this device and none of the earlier entries.
        LANActivity again = Robolectric.buildActivity(LANActivity.class).setup().get();
        TestSupport.waitFor(() -> {
            send(LanDevice.heartbeat(1, 5, "112233445566", 0x1234));
            return list(again).equals("mac= 112233445566 最大间隔= 0\n");
        });
    }

    @Test
    public void mainScreenButtonsOpenTheOtherScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LANActivity.class.getName(), clickFromMain(main, R.id.lan_san_btn).getComponent().getClassName());
        assertEquals(ConfigWifiActivity.class.getName(),
                clickFromMain(main, R.id.config_wifi_btn).getComponent().getClassName());
        assertEquals(MainActivityYuzhi.class.getName(), clickFromMain(main, R.id.yuzhi_btn).getComponent().getClassName());
        // Unlike the other three buttons, the test button is only checked for its toast.
        main.findViewById(R.id.test_btn).performClick();
        assertEquals("已停用", ShadowToast.getTextOfLatestToast());
    }
}
