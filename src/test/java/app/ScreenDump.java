/*
 * Starts an activity under Robolectric and prints its visible view tree as indented text with each
 * view's class, resource id name, text and laid-out size. The activity is the one named by the
 * system property or else the app's first launcher activity. A battery state is sent first, the
 * activity is set up, pending main-thread work is run, and the tree is measured and laid out at a
 * fixed phone size before printing.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app under Robolectric and prints its screen as text: the manifest's launcher
 * activity, or the one named by -Dactivity=full.class.Name. Not named *Test: it runs only when
 * selected (mvn -q test -Dtest=ScreenDump).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenDump {

    @Test
    public void dump() throws Exception {
        // An empty property means no activity was named, so the launcher is looked up instead.
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            // Asks only within this app's package for MAIN/LAUNCHER activities; the first match is
            // dumped.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            if (found.isEmpty()) {
                System.out.println("The manifest declares no launcher activity yet; name one with -Dactivity=");
                return;
            }
            name = found.get(0).activityInfo.name;
        }
        // The main screen reads the sticky battery broadcast, which Robolectric lacks, so it is
        // sent before the activity starts; false gives the on-battery state.
        TestDevice.battery(false);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs work those steps posted.
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // An exact 1080 × 1920 measure and layout so every printed size is in pixels of that
        // screen, not of the test's default display.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder();
        print(root, "", out);
        System.out.print(out);
    }

    /**
     * One line per view, e.g. "  android.widget.TextView #title text="Hi" [200x50]", two more
     * spaces per level; a view that is not VISIBLE is left out with its whole subtree.
     */
    private static void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        // Only a TextView with text gets the text part, so empty views keep short lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        out.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append("]\n");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
