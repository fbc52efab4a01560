/* Stand-in for the support library's FragmentActivity: a framework Activity whose retained
   non-configuration object comes from onRetainCustomNonConfigurationInstance. */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
