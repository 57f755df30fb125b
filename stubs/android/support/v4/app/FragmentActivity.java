/*
 * Stand-in for the support library's FragmentActivity: only the custom non-configuration instance,
 * carried through the framework's onRetainNonConfigurationInstance.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Hands back the custom object itself; the support library wraps it along with fragment
        // state.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
