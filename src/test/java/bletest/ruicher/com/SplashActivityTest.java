/*
 * Tests SplashActivity's sign-in against a StandInService started for each test, which
 * TestSupport.startService points the app at through system properties. The answer to a password
 * arrives asynchronously, so these tests poll with TestSupport.waitFor. A good password stores
 * loginTime and opens MainActivity; a wrong one leaves loginTime at 0. Another test removes the
 * service override and blocks every connection with a ProxySelector to see which URL sign-in would
 * use. A third shows that a saved sign-in is honoured for under an hour and cleared after that.
 */
package bletest.ruicher.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bletest.ruicher.com.util.PreferenceUtil;
import standin.StandInService;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private StandInService service;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so each test starts with a fresh service.
        service.stop();
    }

    @Test
    public void signInChecksThePasswordWithTheService() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        EditText password = splash.findViewById(R.id.activity_splash_password);

        splash.findViewById(R.id.activity_splash_button).performClick();
        // An empty password is refused at once; the toast is already there without any polling.
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

        password.setText("wrong");
        splash.findViewById(R.id.activity_splash_button).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("密码错误"));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // A failed sign-in starts no activity and stores no login time.
        assertEquals(0, PreferenceUtil.getLong("loginTime"));

        // The keyboard's done action signs in as the button does.
        password.setText(TestSupport.PASSWORD);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.waitFor(() -> splash.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The stored loginTime is the moment of sign-in, so it must fall within the last minute.
        assertTrue(System.currentTimeMillis() - PreferenceUtil.getLong("loginTime") < 60000);
    }

    @Test
    public void passwordGoesOnlyOverHttps() throws Exception {
        // Removes the base URL set in setUp, so sign-in uses the address built into the app.
        System.clearProperty("core.http.base");
        List<URI> asked = new CopyOnWriteArrayList<>();
        ProxySelector direct = ProxySelector.getDefault();
        // Records where the sign-in connects to and stops it there, so nothing leaves the machine.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                // Throwing here aborts the connection, and the app reports that failure with a
                // toast, which is what the wait below looks for.
                throw new IllegalStateException("offline");
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            ((EditText) splash.findViewById(R.id.activity_splash_password)).setText(TestSupport.PASSWORD);
            splash.findViewById(R.id.activity_splash_button).performClick();
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("https://service.example/socket/login", asked.get(0).toString());
        } finally {
            // ProxySelector's default is shared by the whole process, so it is restored even if an
            // assertion fails.
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void signInIsKeptForOneHour() {
        // 59 minutes ago is inside the hour, so the screen skips sign-in, opens MainActivity and
        // finishes during setup.
        PreferenceUtil.putLong("loginTime", System.currentTimeMillis() - 59 * 60 * 1000);
        SplashActivity recent = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(recent.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(recent).getNextStartedActivity().getComponent().getClassName());

        // 61 minutes ago is past the hour, so the screen stays open and the expired loginTime is
        // reset to 0.
        PreferenceUtil.putLong("loginTime", System.currentTimeMillis() - 61 * 60 * 1000);
        SplashActivity old = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(old.isFinishing());
        assertNull(shadowOf(old).getNextStartedActivity());
        assertEquals(0, PreferenceUtil.getLong("loginTime"));
    }
}
