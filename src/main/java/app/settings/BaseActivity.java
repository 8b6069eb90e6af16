package app.settings;

import android.app.Activity;

/**
 * Base of the settings screens: a plain framework Activity, so its screens use the framework
 * fragment manager and action bar that the android.preference fragments need.
 */
public class BaseActivity extends Activity {
}
