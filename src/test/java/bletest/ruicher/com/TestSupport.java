package bletest.ruicher.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.StandInService;

/**
 * Shared by the tests: the stand-in service, and waiting for work done on other threads.
 */
public class TestSupport {

    public static final String PASSWORD = "test-password";

    /**
     * Starts the stand-in service on a free port, started with the appKey/appSecret pair that
     * ConfigWifiActivity sends, and points the app and the set-up SDK at it.
     */
    public static StandInService startService() throws Exception {
        StandInService service = new StandInService(0, PASSWORD, "YOUR_APP_KEY", "YOUR_APP_SECRET",
                "stubs/standin/devices.csv");
        System.setProperty("core.http.base", "http://127.0.0.1:" + service.port());
        System.setProperty("ezviz.ap.url", "http://127.0.0.1:" + service.port() + "/ap/config");
        return service;
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
