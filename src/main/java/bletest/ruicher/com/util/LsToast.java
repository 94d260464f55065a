package bletest.ruicher.com.util;

import android.widget.Toast;

import com.ixrelix.core.app.CoreApplication;

/**
 * Shows on the application context, so it works before any screen has run; needs a thread
 * with a Looper.
 */
public class LsToast {

    public static void show(CharSequence text) {
        Toast.makeText(CoreApplication.getInstance(),text,Toast.LENGTH_LONG).show();
    }

}
