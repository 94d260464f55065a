/*
 * Runs MainActivityOld unchanged; onCreate only delegates to it.
 */
package bletest.ruicher.com;

import android.os.Bundle;

public class MainActivity extends MainActivityOld {
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
}
