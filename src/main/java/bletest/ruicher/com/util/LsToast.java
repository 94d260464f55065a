package bletest.ruicher.com.util;

import android.widget.Toast;

import bletest.ruicher.com.MainActivity;

/**
 * Needs MainActivity.mContext set, and a thread with a Looper.
 */
public class LsToast {

    public static void show(CharSequence text) {
        Toast.makeText(MainActivity.mContext,text,Toast.LENGTH_LONG).show();
    }

}
