/*
 * Finds the launcher activity the way a home screen would, by asking the package manager which
 * activity answers the MAIN/LAUNCHER intent. It then starts that activity under Robolectric and
 * checks the application class and the splash title. Finally it prints every text on the screen by
 * walking the view tree depth first.
 */
package bletest.ruicher.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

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

    /**
     * TextView is tested before ViewGroup, and EditText is a TextView subclass, so input fields
     * print as [hint: text] while other texts print on their own; views that are neither, such as
     * images, add nothing.
     */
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
}
