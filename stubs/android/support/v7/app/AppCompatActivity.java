// Stand-in for the support library's AppCompatActivity (not served by any registry we reach): a
// framework Activity that hands a configuration change's retained object to
// onRetainCustomNonConfigurationInstance.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Only the custom object is kept; the library also keeps its fragments.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
