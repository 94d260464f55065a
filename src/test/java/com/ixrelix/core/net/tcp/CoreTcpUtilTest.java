/*
 * Checks how CoreTcpUtil reads length-prefixed frames from a TCP peer. A loopback ServerSocket
 * plays the device on its own thread, writing pieces with pauses in between. Meanwhile the test
 * records the status broadcasts, the connect callback, and each frame passed to the read listener,
 * along with whether it ran on the main thread. The device closes its socket after the last write,
 * and the test waits for the close broadcast. It then checks that one frame was rebuilt from two
 * writes, that the frame claiming too small a length was dropped, and that the rest arrived whole
 * and in order.
 */
package com.ixrelix.core.net.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ixrelix.core.net.CoreBaseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import bletest.ruicher.com.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CoreTcpUtilTest {

    @Test
    public void framesArriveWholeOnTheMainThreadAndShortLengthsAreDropped() throws Exception {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(CoreTcpUtil.TCP_STATUS_ACTIVE_ACTION);
        filter.addAction(CoreTcpUtil.TCP_STATUS_CLOSE_ACTION);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        final List<byte[]> frames = new ArrayList<>();
        final List<Boolean> onMain = new ArrayList<>();
        // Each frame handed to the listener is recorded with a flag for whether it ran on the main
        // looper.
        CoreTcpUtil.addReadListener(msg -> {
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
            frames.add((byte[]) msg);
        });
        final List<String> connected = new ArrayList<>();

        // Port 0 takes any free port, a backlog of 1 is enough for the single connection, and
        // try-with-resources closes the server after the wait.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread device = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    OutputStream out = socket.getOutputStream();
                    // A frame of 8 bytes split across two writes, a frame claiming 2 bytes, and a
                    // frame of 6 bytes.
                    write(out, 8, 0, 0, 0, 1);
                    write(out, 2, 3, 4);
                    write(out, 2, 0, 0, 0);
                    write(out, 6, 0, 0, 0, 9, 9);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            device.start();
            // The outcome of connect is only read after waitFor has run the main looper.
            CoreTcpUtil.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), new CoreBaseListener() {
                @Override
                public void onComplete(String context) {
                    connected.add(context);
                }

                @Override
                public void onError(String err) {
                    connected.add("error " + err);
                }
            });
            TestSupport.waitFor(() -> actions.contains(CoreTcpUtil.TCP_STATUS_CLOSE_ACTION));
        }

        // A single callback carrying the peer address shows that the connection completed without
        // an error.
        assertEquals(1, connected.size());
        assertTrue(connected.get(0).contains("127.0.0.1"));
        assertEquals(CoreTcpUtil.TCP_STATUS_ACTIVE_ACTION, actions.get(0));
        assertEquals(2, frames.size());
        assertArrayEquals(new byte[]{8, 0, 0, 0, 1, 2, 3, 4}, frames.get(0));
        assertArrayEquals(new byte[]{6, 0, 0, 0, 9, 9}, frames.get(1));
        // Both frames must have been delivered on the main thread.
        assertEquals(List.of(true, true), onMain);
    }

    private static void write(OutputStream out, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        out.write(data);
        out.flush();
        // The pause makes it likely that the reader sees each write on its own, so the first frame
        // really does arrive in two pieces.
        Thread.sleep(200);
    }
}
