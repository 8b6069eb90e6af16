package app.settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's full-screen activities. It takes the AppCompat theme from the manifest,
 * which gives them the support action bar.
 */
public class BaseThemedActivity extends AppCompatActivity {
}
