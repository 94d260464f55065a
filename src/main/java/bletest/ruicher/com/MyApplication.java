/*
 * Application class whose behaviour all comes from CoreApplication.
 */
package bletest.ruicher.com;

import com.ixrelix.core.app.CoreApplication;

public class MyApplication extends CoreApplication{
}
