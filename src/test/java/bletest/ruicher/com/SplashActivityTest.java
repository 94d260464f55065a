package bletest.ruicher.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        service.stop();
    }

    /**
     * Opens the launcher activity from the manifest's MAIN/LAUNCHER intent and prints what its
     * screen shows (the README's start command runs this test).
     */
    @Test
    public void launcherShowsTitleAndVersion() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        TextView title = activity.findViewById(R.id.activity_splash_text);
        assertEquals("示例测试工具 v1.0", title.getText().toString());
        StringBuilder screen = new StringBuilder();
        collect(activity.getWindow().getDecorView(), screen);
        System.out.println("== " + cls.getSimpleName() + " ==\n" + screen);
    }

    private static void collect(View view, StringBuilder screen) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            screen.append(text instanceof EditText ? "[" + text.getHint() + ": " + text.getText() + "]"
                    : text.getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    @Test
    public void signInChecksThePasswordWithTheService() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        EditText password = splash.findViewById(R.id.activity_splash_password);

        splash.findViewById(R.id.activity_splash_button).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

        password.setText("wrong");
        splash.findViewById(R.id.activity_splash_button).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("密码错误"));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(0, PreferenceUtil.getLong("loginTime"));

        // The keyboard's done action signs in as the button does.
        password.setText(TestSupport.PASSWORD);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.waitFor(() -> splash.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(System.currentTimeMillis() - PreferenceUtil.getLong("loginTime") < 60000);
    }

    @Test
    public void signInIsKeptForOneHour() {
        PreferenceUtil.putLong("loginTime", System.currentTimeMillis() - 59 * 60 * 1000);
        SplashActivity recent = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(recent.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(recent).getNextStartedActivity().getComponent().getClassName());

        PreferenceUtil.putLong("loginTime", System.currentTimeMillis() - 61 * 60 * 1000);
        SplashActivity old = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(old.isFinishing());
        assertNull(shadowOf(old).getNextStartedActivity());
        assertEquals(0, PreferenceUtil.getLong("loginTime"));
    }
}
