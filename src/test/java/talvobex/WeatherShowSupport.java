/*
 * Sets up the weather tests. startServer runs the local weather server on a free port and writes
 * its URL, a fresh signing key and a key id into the app prefs. placeDeviceAt gives the app a
 * location, and startMainScreen and openStarted bring up the screens. The prefs are the app's own,
 * so startServer must run before any screen that fetches is opened, and stopServer must run
 * afterwards. idle and waitFor drive the main looper, and waitFor also sleeps so background
 * threads can finish.
 */
package talvobex;

import app.TestDevice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.settings.SettingsHelper;
import app.wakeup.WakeupActivity;
import app.weather2.WeatherFetcher;
import weatherserver.WeatherStandInServer;

/** Shared by the weather tests: the stand-in server, the app pointed at it, and the show opened from the main screen. */
public class WeatherShowSupport {
    public final Application app = RuntimeEnvironment.getApplication();
    public final SharedPreferences prefs = SettingsHelper.getAppPreferences(app);
    public WeatherStandInServer server;

    /** Starts the stand-in on a free port and stores the app settings that point the app at it. */
    public void startServer() throws Exception {
        // A new P-256 key pair on every start: the server gets the public half, and the app gets
        // the private half as Base64 of its encoded form.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = gen.generateKeyPair();
        // The key id handed to the server is the same one stored under KEY_ID below.
        server = new WeatherStandInServer(0, pair.getPublic(), "TESTKEY");
        server.start();
        prefs.edit().putString(WeatherFetcher.SERVER_URL, server.baseUrl())
                .putString(WeatherFetcher.SIGNING_KEY, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()))
                .putString(WeatherFetcher.KEY_ID, "TESTKEY").commit();
    }

    public void stopServer() {
        // Null when startServer never ran or a test cleared the field, so tearDown can always call
        // this.
        if (server != null)
            server.stop();
    }

    /** The device knows where it is (and may say so). */
    public void placeDeviceAt(double lat, double lon) {
        // Both location permissions are granted before the fix is posted, so the app may read it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the network provider, the one the fix was made for, then posts the fix through
        // it.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    /** The main screen, as the launcher starts it. */
    public WakeupActivity startMainScreen() {
        // Plugged in, as in AlarmFlow.plugIn.
        TestDevice.battery(true);
        WakeupActivity main = Robolectric.buildActivity(WakeupActivity.class).setup().get();
        idle();
        return main;
    }

    /** Opens the activity the given one started last, and gives it the window focus. */
    public <T extends Activity> ActivityController<T> openStarted(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails with the Intent actually found, or null, so a wrong or missing start shows in the
        // message.
        if (next == null || !next.getComponent().getClassName().equals(cls.getName()))
            throw new AssertionError("expected " + cls.getName() + " to be started, got " + next);
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
        // Focus is delivered after setup and before idling, so work posted on focus runs in the
        // idle below.
        c.windowFocusChanged(true);
        idle();
        return c;
    }

    public static void idle() {
        // Runs every task due on the main looper; tasks delayed past the current clock stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (the HTTP request) finish and hands its result to the main thread. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s; it returns quietly on timeout, so callers must
        // check the outcome themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** All texts shown under root (visible views only). */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    static void collect(View v, List<String> out) {
        // A hidden view hides its whole subtree, so nothing below it is collected.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are skipped, and children are visited in index order, so the list follows
        // the view tree from top to bottom.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
