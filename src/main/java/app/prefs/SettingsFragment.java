/*
 * Base class for preference screens that pass a shared SettingsState between activities as intent
 * extras, save its appSettings and let subclasses redraw through refreshState. An OK result with
 * requestCodeFirst goes to the launchForResult callback, and any other OK result replaces
 * settingsState from the returned intent. Purchases flow from onPurchasesUpdated to
 * acknowledgePurchases, whose asynchronous result is posted to the UI thread and, on success,
 * unlocks products in unlockPurchase. The resulting dialogs are queued as flags and shown by
 * checkAsyncMessages only while the fragment is resumed. The public activity and context fields
 * are not assigned here and must be set first.
 */
package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.gallatra.weatherproof.R;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.settings.SettingsHelper;
import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundDescriptor;

import app.launch.ActivityLauncher;
import app.launch.ResultCallback;

import java.util.List;

import app.util.Action;
import logging.AppLog;
import location.ErrorInfo;

public abstract class SettingsFragment extends PreferenceFragment implements ActivityLauncher {
    /**
     * In onActivityResult, an OK result with this code goes to responseCallback, and any other
     * code reloads settingsState from the returned intent.
     */
    public final int requestCodeFirst = 900;

    /**
     * Called after appSettings is saved in reloadSettings and after a child screen returns OK with
     * a code other than requestCodeFirst, so subclasses redraw from settingsState.
     */
    public abstract void refreshState();

    public SettingsHostActivity activity;
    public Context context;
    /**
     * The state written into every intent launched through createIntent and into the finishing
     * result, and replaced from returned results.
     */
    public SettingsState settingsState = new SettingsState();

    /**
     * Holds only the callback from the most recent launchForResult call and is not cleared after
     * it is used.
     */
    public ResultCallback responseCallback;

    /**
     * Set by purchase events; checkAsyncMessages shows and clears them only while resumed, so an
     * event that arrives while paused is shown at the next onResume.
     */
    boolean unlockPending;
    boolean acknowledgeFailedPending;

    /**
     * Static variant of createIntent plus launch: the requestCode and the result go to the given
     * activity's onActivityResult, not to a fragment's.
     */
    static public void startActivityWithSettings(Activity activity,
                                                 SettingsState settingsState,
                                                 int requestCode,
                                                 Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        settingsState.saveToIntent(intent);
        activity.startActivityForResult(intent, requestCode);
    }

    public boolean finishWithResult(String key) {
        // Saving and refreshing come first, so the stored preferences and the returned
        // settingsState hold the same values.
        reloadSettings();
        // Reuses the host's own launch intent as the result, so extras it was started with, such
        // as needsDynamicFeatureInstallation, go back along with the overwritten settings extras;
        // always returns true.
        Intent intent = activity.getIntent();
        settingsState.saveToIntent(intent);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
        return true;
    }

    /**
     * Both startActivityOfClass and startActivityWithInstall build their intents here, so every
     * child screen receives the current settingsState extras.
     */
    public Intent createIntent(Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        settingsState.saveToIntent(intent);
        return intent;
    }

    /**
     * Reads the playlist name by constructing a Playlist from listId, giving a title such as
     * "<playlist string> - Morning"; key must name an existing preference, because the result of
     * findPreference is used without a null check.
     */
    public Preference setPlaylistTitle(String key, String listId) {
        Preference pref = findPreference(key);
        Playlist playlist = new Playlist(listId, "", context);
        pref.setTitle(context.getString(R.string.playlist) + " - " + playlist.listName);
        return pref;
    }

    /**
     * Acknowledges only when the response code is 0 and the list is non-null; 1 is logged as a
     * cancel; any other value logs the code followed by the debug message.
     */
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases,
                                   BillingClient purchaseBlockingClient,
                                   FirebaseAnalytics mFirebaseAnalytics) {
        if (result.getResponseCode() == 0 && purchases != null) {
            acknowledgePurchases(purchases, purchaseBlockingClient, mFirebaseAnalytics);
        } else if (result.getResponseCode() == 1) {
            AppLog.logger.log("InApp", "User Canceled");
        } else {
            // Code and debug message are joined without a separator, e.g. code 6 with message "x"
            // logs "onBillingError 6x".
            String errorMessage = "onBillingError " + result.getResponseCode();
            errorMessage += result.getDebugMessage();
            AppLog.logger.log("InApp", errorMessage);
        }
    }

    /**
     * Does nothing once the fragment is no longer added, so a late result neither shows the GPS
     * error nor runs action; a null location selects the error dialog.
     */
    public void onDataLoaded(Context context, ErrorInfo location, Action action) {
        if (isAdded()) {
            if (location == null) {
                SettingsHelper.showGpsDetectionError(context);
            } else {
                action.run();
            }
        }
    }

    public void acknowledgePurchases(List<Purchase> purchases,
                                     BillingClient purchaseBlockingClient,
                                     FirebaseAnalytics mFirebaseAnalytics) {
        // Skips entries whose state is not 1 (purchased, per the inline note) and entries where
        // isAcknowledged() is true.
        for (Purchase x : purchases) {
            int state = x.getPurchaseState();
            if (state != 1 /*Purchase.PurchaseState.PURCHASED*/ || x.isAcknowledged()) {
                continue;
            }

            SettingsFragment me = this;
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(x.getPurchaseToken())
                    .build();
            // Each qualifying purchase gets its own asynchronous acknowledgement, and the loop
            // variable x is captured per iteration, so each result is matched to its own purchase.
            purchaseBlockingClient.acknowledgePurchase(acknowledgeParams, billingResult -> me.handleAcknowledgeOnUiThread(x, mFirebaseAnalytics, billingResult));
        }
    }

    /**
     * Logs the named analytics event, e.g. the choice made on a choose screen.
     */
    public void logEvent(String name) {
        FirebaseAnalytics.getInstance(context).logEvent(name, null);
    }

    public void reloadSettings() {
        SettingsHelper.saveSettings(context, settingsState.appSettings);
        refreshState();
    }

    /**
     * The result comes back to this fragment's onActivityResult; unless requestCode equals
     * requestCodeFirst, an OK result replaces settingsState.
     */
    public void startActivityOfClass(int requestCode, Class<?> cls) {
        Intent intent = createIntent(cls);
        startActivityForResult(intent, requestCode);
    }

    public void startActivityWithInstall(int requestCode, Class<?> cls, boolean needsDynamicInstallForFeature) {
        Intent intent = createIntent(cls);
        // The launched screen's fragment reads this back through needsFeatureInstallation from its
        // host's intent.
        intent.putExtra("needsDynamicFeatureInstallation", needsDynamicInstallForFeature);
        startActivityForResult(intent, requestCode);
    }

    public void markPreferenceTrue(String key) {
        SharedPreferences.Editor editor = SettingsHelper.getAppPreferences(context).edit();
        editor.putBoolean(key, true);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the value.
        editor.apply();
    }

    public void selectPreferenceValue(ListPreference preference, String category, SoundDescriptor descriptor, Action callback) {
        // The given category is swapped in only for setupSoundPreference and then restored, so the
        // descriptor captured by the listener keeps its original category.
        String saveCategory = descriptor.category;
        descriptor.category = category;
        SettingsHelper.setupSoundPreference(context, descriptor, preference, activity, settingsState, false, "");
        descriptor.category = saveCategory;
        SettingsFragment me = this;
        // The listener hands off to onPreferenceSelected, which returns false, so the
        // ListPreference never stores newValue by itself.
        Preference.OnPreferenceChangeListener preferenceCLick = (pref, newValue) -> me.onPreferenceSelected(descriptor, callback, pref, newValue);
        // Bound with request code 901, which differs from requestCodeFirst, so an OK result from
        // that path reloads settingsState.
        SettingsHelper.bindPreferenceWithSuffix(preference,
                SettingsHelper.hasEnabledEntry(context, descriptor, preference),
                context, activity, settingsState,
                901, preferenceCLick, null);
    }

    private boolean onPreferenceSelected(SoundDescriptor appSoundDescriptor,
                                         Action callback,
                                         Preference preference,
                                         Object newValue) {
        String stringVal = (String) newValue;
        ListPreference listPreference = (ListPreference) preference;
        // ListPreference values are strings, so the cast holds; the selected entry resolves to a
        // Sound whose editor runs before anything is applied.
        Sound filter = SettingsHelper.resolveSelectedItem(context, appSoundDescriptor, stringVal, listPreference);
        // applyPreferenceChange runs only if the editor invokes the completion action.
        filter.launchEditor(activity, context, activity, () -> applyPreferenceChange(appSoundDescriptor, filter, preference, callback));
        // Returning false leaves the preference's stored value unchanged at this point.
        return false;
    }

    private void applyPreferenceChange(SoundDescriptor appSoundDescriptor,
                                        Sound filter,
                                        Preference preference,
                                        Action callback) {
        // The caller's callback runs only when processPurchase returns true; it is given the
        // host's settingsFragment, not necessarily this instance.
        if (SettingsHelper.processPurchase(context, appSoundDescriptor, filter, activity, (ListPreference) preference, activity.settingsFragment, settingsState, false, "")) {
            callback.run();
        }
    }

    /**
     * For each product id, marks the feature unlocked through its own editor, queues the unlock
     * dialog and logs an analytics event; the ids are gathered for one closing log line, e.g.
     * products "a" and "b" give "onProductPurchased a b " followed by purchase.toString().
     */
    public void unlockPurchase(Purchase purchase, FirebaseAnalytics mFirebaseAnalytics) {
        AppLog.logger.log("InApp", "unlockPurchase");
        String buffer = "onProductPurchased ";
        List<String> productId = purchase.getProducts();
        for (String sku : productId) {
            AppLog.logger.log("InApp", "productId:" + sku);
            buffer += sku + " ";
            SharedPreferences.Editor editor = SettingsHelper.getAppPreferences(context).edit();
            settingsState.appSettings.setFeatureUnlocked(sku, editor, true);
            editor.apply();
            unlockPending = true;
            // Called inside the loop, so with several products and a resumed fragment the unlock
            // dialog is shown once per product; while paused, only one dialog waits.
            checkAsyncMessages();
            SettingsHelper.logEventWithId(context, "my_purchased", SettingsHelper.toKeyName(sku), mFirebaseAnalytics);
        }
        AppLog.logger.log("InApp", buffer + purchase.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored apart from the super call, so a cancelled child
        // screen leaves settingsState as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestCodeFirst) {
                if (responseCallback != null) {
                    responseCallback.onResult(resultCode, data);
                } else {
                    AppLog.logger.log("", "Error: startActivityResponse is null");
                }
            } else {
                // The returned extras are expected to carry the keys written by saveToIntent;
                // alarmManagement is rebuilt from stored preferences rather than from the intent.
                settingsState.loadFromIntent(data, context);
                refreshState();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 24) {
            // On API 24 and later, this screen's preferences live in device-protected storage,
            // which can be read before the user unlocks the device.
            getPreferenceManager().setStorageDeviceProtected();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows any unlock or failure dialog that was queued while the fragment was paused.
        checkAsyncMessages();
    }

    @Override
    public void launchForResult(Intent intent, ResultCallback responseCallback) {
        // Stores the callback before launching, so onActivityResult can route the requestCodeFirst
        // result to it.
        this.responseCallback = responseCallback;
        startActivityForResult(intent, requestCodeFirst);
    }

    public void checkAsyncMessages() {
        AppLog.logger.log("InApp", "checkForAsyncMessages isResumed():" + isResumed() +
                " unlockAsyncMessage:" + unlockPending +
                " acknowledgeFailedAsyncMessage:" + acknowledgeFailedPending);
        // When not resumed, both flags stay set for the next onResume; clearing them after display
        // makes each message appear once.
        if (isResumed()) {
            if (unlockPending) {
                SettingsFragment me = this;
                // After the unlock dialog, the download dialog follows only if the host was
                // started with needsDynamicFeatureInstallation set to true.
                SettingsHelper.showUnlockedFeatureDialog(context, settingsState.appSettings, () -> me.installFeatureIfNeeded());
                unlockPending = false;
            }
            if (acknowledgeFailedPending) {
                SettingsHelper.showMessageDialog(
                        getString(R.string.acknowledge_failed), context);
                acknowledgeFailedPending = false;
            }
        }
    }

    private void installFeatureIfNeeded() {
        if (needsFeatureInstallation()) {
            SettingsHelper.showDownloadDialog(context);
        }
    }

    private void handleAcknowledgeOnUiThread(Purchase purchase,
                                             FirebaseAnalytics mFirebaseAnalytics,
                                             BillingResult result) {
        SettingsFragment me = this;
        // Posts the billing result to the host activity's UI thread, so the unlock and dialog
        // steps run there whatever thread the callback arrived on.
        activity.runOnUiThread(() -> me.onAcknowledgeResult(result, purchase, mFirebaseAnalytics));
    }

    private void onAcknowledgeResult(BillingResult result,
                                     Purchase purchase,
                                     FirebaseAnalytics mFirebaseAnalytics) {
        // A response code of 0 unlocks the purchase; any other value queues the failure dialog and logs the
        // value.
        if (result.getResponseCode() == 0) {
            unlockPurchase(purchase, mFirebaseAnalytics);
        } else {
            acknowledgeFailedPending = true;
            checkAsyncMessages();
            AppLog.logger.log("InApp", "Acknowledge failed: " + result.getResponseCode());
        }
    }

    public boolean needsFeatureInstallation() {
        // Defaults to false when the extra is absent.
        return activity.getIntent().getBooleanExtra("needsDynamicFeatureInstallation",false);
    }

    public Preference getPreference(String key) {
        return findPreference(key);
    }
}
