package app.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import app.audio.Playlist;
import app.audio.Sound;
import app.audio.SoundDescriptor;
import app.common.Action;
import app.common.AppLog;
import app.common.LaunchOptions;
import app.countdown.Countdown;
import app.countdown.CountdownDataList;
import app.countdown.CountdownResult;
import app.fragment.ForecastSettings;
import app.prefs.AppSettings;
import app.prefs.SettingsState;
import app.wakeup.AlarmState;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.WakeupAlarm;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;
import com.gallatra.gentlewakeup.Tools.ReferrerReceiver;
import com.gallatra.weatherproof.R;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helpers for purchases, alarm summaries, preference handling, sharing and dialogs.
 */
public class SettingsHelper extends AppLog {
    /**
     * Passed as the repeat value in showPremiumDialog. Because it is public and not final,
     * changing it affects every later call.
     */
    public static int defaultRepeat = 3;

    /**
     * Starts the Play Billing purchase flow for productID and returns the billing response code.
     * When no ProductDetails matches, it logs, shows an error dialog and returns 0.
     */
    public static int purchaseProduct(BillingClient billingClient,
                                      final SettingsHostActivity activity, String productID,
                                      List<ProductDetails> productDetailsList) {
        ProductDetails productDetails = findPurchaseById(productID, productDetailsList);
        logger.log("InApp", "purchase productID: " + productID + " list size: " + productDetailsList.size());
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
        // for a list of offers that are available to the user
        if (isSubscription(productDetails)) {
            // Only subscriptions carry offers, and the first listed offer's token is the one used.
            productDetailsParamsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        List<BillingFlowParams.ProductDetailsParams> skuDetailsParamsList = new ArrayList<>();
        skuDetailsParamsList.add(productDetailsParamsBuilder.build());
        if (productDetails != null) {
            // Launch purchase flow
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(skuDetailsParamsList)
                    .build();
            BillingResult billingResult = billingClient.launchBillingFlow(activity, purchaseParams);
            return billingResult.getResponseCode();
        } else {
            String s = "purchase, productDetails null, productID: " + productID + " list!=null:" + (productDetailsList != null);
            // The product list's contents go into the error log only when the list itself is
            // non-null.
            if (productDetailsList != null) {
                s += " " + productDetailsList.toString();
            }
            logger.log("Error", s);
            showMessageDialog("Sorry but there was an error in preparing the purchase. Do you have the Play Store installed? If you keep getting this error please use 'Send Feedback' to contact the developer.", activity);
            return 0;
        }
    }

    /**
     * Calls setText only when the content differs. contentEquals compares characters, so an equal
     * String held in another CharSequence type counts as unchanged.
     */
    public static void setTextIfChanged(TextView textView, String text) {
        CharSequence currentText = textView.getText();

        if (text == null && currentText != null
                || text != null && currentText == null
                || !text.contentEquals(currentText)) {
            textView.setText(text);
        }
    }

    /**
     * Appends "_n" to the resource name when isNative, so "banner" is looked up as "banner_n".
     */
    private static int getIntVariant(Context context, String name, boolean isNative) {
        if (isNative) name += "_n";
        return getResourceId(context, name);
    }

    /**
     * A target time of 0 means there is no time change. Otherwise the adjustment is described only
     * while the change is still pending, and "no" is returned in every other case.
     */
    public static String getAlarmSummary(Context context, AppSettings appSettings,
                                         WakeupAlarm wakeupSettings) {
        final String no = context.getString(R.string.no);
        String alarmSummary = no;
        final long targetTime = wakeupSettings.getTargetTime();
        if (targetTime == 0) {
            alarmSummary = context.getString(R.string.no_time_change);
        } else if (wakeupSettings.isTimeChangePending()) {
            alarmSummary = describeAdjustment(context, appSettings, wakeupSettings, targetTime);
        }
        return alarmSummary;
    }

    /**
     * Logs the click before delegating and returns whatever the listener decides.
     */
    private static boolean notifyPreferenceChange(Context context, Preference.OnPreferenceChangeListener listener, Preference preference, Object newValue) {
        logPreferenceClick(context, preference);
        return listener.onPreferenceChange(preference, newValue);
    }

    /**
     * Only fills the editor; the caller must still apply or commit it. These keys have to match
     * the ones used when the state is read back.
     */
    public static void saveAlarmSettings(AlarmState alarmState, SharedPreferences.Editor editor) {
        logger.log("", "putInt mAlarmSettingsIndex: " + String.valueOf(alarmState.alarmSettingsIndex));
        editor.putInt("mAlarmSettingsIndex", alarmState.alarmSettingsIndex);
        editor.putLong("wakeUpStartTime", alarmState.wakeUpStartTime);
        editor.putLong("wakeUpTime", alarmState.wakeUpTime);
        editor.putBoolean("powerNapAlarm", alarmState.powerNapAlarm);
    }

    /**
     * Does nothing when the id is not in the view. An empty or null text hides the view, and any
     * other text shows it.
     */
    private static void setViewText(View view, int id, String text, FrameCallback callback) {
        if (view.findViewById(id)!=null) {
            setViewVisibility(view, id, text != null && !text.isEmpty(), callback);
            ((TextView) view.findViewById(id)).setText(text);
        }
    }

    /**
     * Logs the click before delegating and returns the listener's result.
     */
    private static boolean handlePreferenceClick(Context context, Preference.OnPreferenceClickListener listener, Preference preference) {
        logPreferenceClick(context, preference);
        return listener.onPreferenceClick(preference);
    }

    /**
     * Falls back to the web listing when no installed app handles the market: scheme.
     */
    public static void openPlayStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.weatherproof")));
        } catch (ActivityNotFoundException anfe) {
            openWebsite(context, "https://play.google.com/store/apps/details?id=com.example.weatherproof");
        }
    }

    /**
     * When timeEnabled is false the view keeps its current text and visibility. The time is
     * written as its raw millisecond value.
     */
    private static void setTimeTextIfEnabled(View view, int id, boolean timeEnabled, long time, FrameCallback callback) {
        if (view.findViewById(id)!=null) {
            if (timeEnabled) {
                setViewText(view, id, String.valueOf(time), callback);
            }
        }
    }

    /**
     * For a playlist, returns true as soon as one contained sound is displayable, so an empty
     * playlist yields false. Any other provider checks its single sound.
     */
    public static boolean isAnyEnabled(final Context context, final SoundDescriptor soundDescriptor) {
        if (soundDescriptor.providerType == SoundDescriptor.ProviderType.PLAYLIST) {
            final Playlist playlist = (Playlist) soundDescriptor.createSound(context);

            for (int i=0; i<playlist.sounds.size(); i++) {
                if (isDisplayable(context, playlist.sounds.get(i))) return true;
            }

        } else {
            return isDisplayable(context, soundDescriptor.createSound(context));
        }

        return false;
    }

    /**
     * Only TIME_SHIFT mode produces anything but "no". A shift that is no longer pending is
     * reported before a zero zone shift is checked.
     */
    public static String getTimeShiftSummary(Context context, AppSettings appSettings, WakeupAlarm wakeupSettings) {
        final String no = context.getString(R.string.no);
        String s = no;

        if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_SHIFT) {
            final long destinationTime = wakeupSettings.getTargetTime();

            if (!wakeupSettings.isShiftPending()) {
                s = context.getString(R.string.arrival_date_over);
            } else if (wakeupSettings.getTargetZoneShift() == 0) {
                s = context.getString(R.string.dest_time_zone_must_different);
            } else {
                s = describeAdjustment(context, appSettings, wakeupSettings, destinationTime);
            }
        }

        return s;
    }

    /**
     * The pending broadcast is finished before the wake lock is released, so the device stays
     * awake until the result is delivered. The isHeld check matters because releasing an unheld
     * reference-counted lock throws.
     */
    private static void finishReceiver(PowerManager.WakeLock wl, BroadcastReceiver.PendingResult pendingResult) {
        Log.d("", "onReceive: handler started, wake lock held " + wl.isHeld());
        Log.d("", "onReceive: finishing pendingResult");
        pendingResult.finish();

        Log.d("", "onReceive: releasing wake lock");
        if (wl.isHeld()) wl.release();
    }

    public static void openArticles(Context context) {
        openWebsite(context, "http://www.vendor.example/gentlewakeup/articles");
    }

    /**
     * Uses INVISIBLE rather than GONE, so a hidden view keeps its layout space.
     */
    public static void setVisible(View view, boolean visible) {
        if (visible) view.setVisibility(View.VISIBLE);
        else view.setVisibility(View.INVISIBLE);
    }

    /**
     * Stops at the first entry whose resolved sound is displayable. An empty entry list gives
     * false.
     */
    public static boolean hasEnabledEntry(final Context context, final SoundDescriptor soundDescriptor,
                                          final ListPreference listPreference) {

        final CharSequence[] entryValues = listPreference.getEntryValues();
        boolean hasEnabledSound = false;

        for (int i=0; i<entryValues.length; i++) {
            final String value = entryValues[i].toString();

            final Sound sound = resolveSelectedItem(context, soundDescriptor, value, listPreference);

            if (isDisplayable(context, sound)) {
                hasEnabledSound = true;
                break;
            }
        }

        return hasEnabledSound;
    }

    /**
     * days must be non-empty, since days.get(0) throws on an empty list.
     */
    public static String getAlarmDatesText(Context context, AppSettings appSettings, WakeupAlarm wakeupSettings) {
        final Calendar cal = Calendar.getInstance();

        final long wakeUpTime = wakeupSettings.getTargetTime();
        final ArrayList<Long> days = wakeupSettings.getShiftTimes();

        final long startDate = wakeupSettings.applySnoozeShorten(days.get(0));

        cal.setTimeInMillis(startDate);
        // Calendar.add steps back one calendar day across month and year ends, so March 1 becomes
        // the last day of February.
        cal.add(Calendar.DATE, -1);
        long lastDate = cal.getTimeInMillis();

        String s = "";
        final SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final SimpleDateFormat timeFormat = new SimpleDateFormat(appSettings.getTimeFormat());
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        long time = 0;
        for (int i=0; i<days.size(); i++) {
            // Each pass derives its value from the previous lastDate, not from days.get(i).
            lastDate = wakeupSettings.getSnoozedMillis(lastDate, 0);

            time = wakeupSettings.removeSnoozeShorten(lastDate);

            // The time-change note is added before the text of the last entry.
            if (i == days.size() -1) {
                if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE) {
                    s += "\n\n(" + context.getString(R.string.time_change) + ")";
                }
            }

            // A shift step is added to the current block as a "(sleep time)" note. Other entries
            // start a new date/time block, separated by a blank line from everything but the
            // first.
            if (wakeupSettings.isShiftStep(time, days)) {
                s += " ("
                        + context.getString(R.string.sleep) + " " + timeFormat.format(time) + ")";
            } else {
                if (i > 0) s += "\n\n";
                s += dateFormat.format(time) + "\n" + timeFormat.format(time);
            }
        }

        // The formatters switch to the alarm's zone only after the loop, so the listed entries
        // stay in device time. time still holds the last entry here.
        if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_SHIFT) {
            dateFormat.setTimeZone(wakeupSettings.getTimeZone());
            timeFormat.setTimeZone(wakeupSettings.getTimeZone());

            s += "\n(" + context.getString(R.string.destination) + " " + timeFormat.format(time) + " " +
                    dateFormat.format(time) + ")\n";
        }

        return s;
    }

    /**
     * Opens the system settings screen and then notifies the listener. The dialog arguments are
     * unused.
     */
    private static void onOpenSettingsClicked(Context context, AdEventListener adEventListener, DialogInterface dialog, int which) {
        context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        adEventListener.onOpen();
    }

    /**
     * Builds that are not from Google Play also append a Play Store link carrying a "recommend"
     * referrer.
     */
    public static void shareApp(Context context) {
        String msg = context.getString(R.string.Irecommend) + " " + getAppLabel(context) + "\n"
                + context.getString(R.string.store_short_description) + "\n\nPlay Store - "
                + context.getString(R.string.downloadAndroidText) + " ";
        msg += getStoreUrl(context);

        if (!isGooglePlayBuild()) {
            msg += "\n\n Play Store - " + context.getString(R.string.downloadAndroidText) + " "
                    + "https://play.google.com/store/apps/details?id=" + getAppPackage() + buildReferrerParams("recommend");
        }

        shareText(context, msg, context.getString(R.string.share),
                context.getString(R.string.app_recommendation));
    }

    /**
     * The version fields read from preferences are empty when nothing was stored; UpdateDate
     * defaults to "".
     */
    public static String getDeviceInfo(Context context) {
        final SharedPreferences prefs = getAppPreferences(context);

        String report =
                "\nOSVersion=" + Build.VERSION.SDK_INT
                        + "\nBrand=" + Build.BRAND
                        + "\nModel=" + Build.MODEL
                        + "\nDevice=" + Build.DEVICE
                        + "\nManufacturer=" + Build.MANUFACTURER
                        + "\nCurrent Version=" + getVersionName(context) + " (" + getVersionCode(context) + ")"
                        + "\nUpdate date=" + getUpdateDate(prefs)
                        + "\nPrevious Version=" + getPreviousVersion(prefs)
                        + "\nInitial Version=" + getInitialVersion(prefs);

        return report;
    }

    /**
     * Formats the pre-alarm time for the current moment in the device's default zone.
     */
    public static String formatCurrentTime(WakeupAlarm wakeupSettings, AppSettings appSettings) {
        final SimpleDateFormat format = new SimpleDateFormat(appSettings.getTimeFormat());

        return format.format(wakeupSettings.getPreAlarmMillis(System.currentTimeMillis()));
    }

    /**
     * The flag is stored only when addNeverAgain is false. The listener's onDismiss runs either
     * way.
     */
    private static void onDialogPrefClick(boolean addNeverAgain, SharedPreferences prefs, String pref, AdEventListener adEventListener, DialogInterface dialog, int which) {
        if (!addNeverAgain) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(pref, true);
            editor.apply();
        }
        adEventListener.onDismiss();
    }

    /**
     * valuesFilter must be one of the entry values. Otherwise indexOf gives -1 and remove(-1)
     * throws. Removing the same index from both lists keeps entries and values paired.
     */
    public static void removeListEntry(ListPreference listPreference, String valuesFilter) {
        // remove from the list
        ArrayList<String> entriesList = toStringList(listPreference.getEntries());
        ArrayList<String> valuesList = toStringList(listPreference.getEntryValues());

        final int index = valuesList.indexOf(valuesFilter);
        entriesList.remove(index);
        valuesList.remove(index);

        // convert to array
        CharSequence[] entries = entriesList.toArray(new CharSequence[entriesList.size()]);
        CharSequence[] entryValues = valuesList.toArray(new CharSequence[valuesList.size()]);

        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);
    }

    /**
     * The preference stays, opening the spreadsheet, only in test mode on builds not from Google
     * Play. In every other case it is removed from the screen.
     */
    public static void setupOptionalPreference(PreferenceFragment pf, final Context context, final String prefName, PreferenceGroup preferenceScreen) {

        if (isTestMode() && !isGooglePlayBuild()) {
            final Preference preference = pf.findPreference(prefName);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    openSpreadsheet(context);
                    return true;
                }
            });

        } else {
            // otherwise remove the preference
            preferenceScreen.removePreference(pf.findPreference(prefName));
        }
    }

    /**
     * Empty playlists and non-playlist sounds are left unchanged. doManual bypasses the premium
     * check.
     */
    public static void advancePlaylist(final Sound sound, final SharedPreferences prefs, final boolean skipAll, final boolean doManual) {
        // advance to next item
        final Sound mainSound = sound;
        if (mainSound instanceof Playlist) {
            final Playlist playList = (Playlist) mainSound;

            if (playList.sounds.size() > 0) {

                if (doManual
                        || !isPremiumSound(playList.playlistId, skipAll)) {

                    // The index wraps, so with 3 sounds an index of 2 becomes 0. The new index is
                    // saved right away.
                    playList.currentIndex = (playList.currentIndex + 1) % playList.sounds.size();

                    final SharedPreferences.Editor editor = prefs.edit();
                    playList.saveToPreferences(editor);
                    editor.apply();
                }
            }
        }
    }

    /**
     * On API 24 and later this returns device-protected storage, which can be read before the
     * first unlock after boot. Older devices get the context back unchanged.
     */
    public static Context getProtectedContext(Context context) {
        Context context2 = context;
        // For devices with at least N API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context2 = context.createDeviceProtectedStorageContext();
        }
        return context2;
    }

    /**
     * Returns "device => alarm zone" in short form, or the localized target/current pair in long
     * form. In short form the date is appended to the alarm-zone format for TIME_SHIFT and to the
     * device format for TIME_CHANGE.
     */
    public static String formatAlarmTime(Context context, AppSettings appSettings,
                                         WakeupAlarm wakeupSettings, long time, boolean shortFormat) {
        String format = appSettings.getTimeFormat();

        if (shortFormat) {
            if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_SHIFT) {
                format += " yyyy-MM-dd";
            }
        }

        final SimpleDateFormat sdf = new SimpleDateFormat(format);


        String longFormat = format;

        if (shortFormat) {
            if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE) {
                longFormat += " yyyy-MM-dd";
            }
        }

        final SimpleDateFormat sdf2 = new SimpleDateFormat(longFormat);
        long timeChange = 0;

        if (!shortFormat) {
            if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE) {
                // For example, a device at +1h and a target zone at +2h give -3,600,000 ms, so the
                // device-side time is shown one hour earlier.
                timeChange = TimeZone.getDefault().getOffset(System.currentTimeMillis()) - wakeupSettings.getTimeZone().getOffset(wakeupSettings.getTargetTime());
            }
        }

        final String target2 = sdf2.format(time + timeChange);

        sdf.setTimeZone(wakeupSettings.getTimeZone());

        if (wakeupSettings.adjustWakeupTime == WakeupAlarm.WakeupAdjustMode.TIME_CHANGE) {
            // Used in both forms for TIME_CHANGE. A target zone at +2h and a device at +1h give
            // +3,600,000 ms.
            timeChange = wakeupSettings.getTimeZone().getOffset(wakeupSettings.getTargetTime()) - TimeZone.getDefault().getOffset(time);
        }

        final String target = sdf.format(time + timeChange);

        if (shortFormat) {
            return String.format("%s => %s", target2, target);
        } else {
            return String.format(context.getString(R.string.target_time_current_time), target, target2);
        }
    }

    private static void onDialogConfirm(SharedPreferences prefs, String key, AdEventListener adEventListener, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.apply();
        adEventListener.onClose();
    }

    /**
     * Same pairing rule as removeListEntry. Only entries and entry values are edited here, not the
     * current selection.
     */
    public static void removeMultiSelectEntry(MultiSelectListPreference listPreference, String valuesFilter) {
        // remove from the list
        ArrayList<String> entriesList = toStringList(listPreference.getEntries());
        ArrayList<String> valuesList = toStringList(listPreference.getEntryValues());

        final int index = valuesList.indexOf(valuesFilter);
        entriesList.remove(index);
        valuesList.remove(index);

        // convert to array
        CharSequence[] entries = entriesList.toArray(new CharSequence[entriesList.size()]);
        CharSequence[] entryValues = valuesList.toArray(new CharSequence[valuesList.size()]);

        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);
    }

    /**
     * Overwrites one fixed cache file on every share. The authority is the package name plus
     * ".provider", which has to match a FileProvider that covers the cache directory. A failed
     * write is only printed, and the share still starts.
     */
    public static void shareBitmap(Context context, String text, Bitmap bitmap, String intentTitle, String title) {
        Intent share = new Intent();
        File file = new File(context.getCacheDir() + File.separator + "app-share.png");

        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("image/*");
        // Lets the receiving app read the content URI without holding its own storage permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(share, intentTitle));
    }

    public static boolean clearProVersionFirstCheck(final Context context, final SharedPreferences prefs) {

        boolean release = prefs.getBoolean("ProVersionGoneFreeFirstCheck", true);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ProVersionGoneFreeFirstCheck", false);
        editor.apply();

        return false;
    }

    public static String getUpdateDate(SharedPreferences prefs) {
        return prefs.getString("UpdateDate", "");
    }

    public static void openAppPage(Context context) {
        openUrlWithReferrer(context, "market://details?id=com.example.gentlewakeup",
                "https://play.google.com/store/apps/details?id=com.example.gentlewakeup");
    }

    /**
     * Each unlocked product that is not in discountedIds is locked again, saved with its own
     * apply, and listed in the report. Its productId must be in productDetailsList for the report
     * line to be built.
     */
    public static String consumePurchases(SettingsState settingsstate, SharedPreferences prefs, ArrayList<LaunchOptions> launchItems, List<String> discountedIds, List<ProductDetails> productDetailsList) {
        String consumeProductsReport = "";

        for (LaunchOptions launchItem : launchItems) {
            // already unlocked status, consume
            if (settingsstate.appSettings.isFeatureUnlocked(launchItem.productId, prefs)) {
                if (!settingsstate.appSettings.containsDiscountedId(discountedIds, launchItem.productId)) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    settingsstate.appSettings.setFeatureUnlocked(launchItem.productId, editor, false);
                    editor.apply();
                    consumeProductsReport += findPurchaseById(launchItem.productId, productDetailsList).e() + "\n";
                }
            }
        }

        return consumeProductsReport;
    }

    public static void shareText(Context context, String text, String intentTitle, String title) {
        Intent share = new Intent();

        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_TITLE, text);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.setType("text/plain");

        context.startActivity(Intent.createChooser(share, intentTitle));
    }

    /**
     * The action completes exactly once. It runs in the callback when the prompt is shown, and
     * immediately when maybeShowPromotion returns false. A positive answer also initializes
     * analytics.
     */
    public static void showVideoDemoPrompt(final Context context, final SharedPreferences prefs, final Action action) {
        if (!maybeShowPromotion(context,
                prefs, -2.0, R.drawable.video, context.getString(R.string.video_demonstration),
                context.getString(R.string.ask_video_demonstration), context.getString(R.string.yes),
                "DfirstStart", "DneverRate", new IntCallback() {
                    @Override
                    public void onValue(int value) {
                        logAnswerEvent(context, "video", value);
                        if (value == DialogInterface.BUTTON_POSITIVE) {
                            initAnalytics(context);
                        }
                        action.complete();
                    }
                })) {
            action.complete();
        }
    }

    /**
     * The view must already be laid out, because createBitmap throws on zero width or height.
     */
    public static Bitmap captureView(View view) {
        view.invalidate();

        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Tries url first, then urlGooglePlay, both with the referrer query appended. Only when both
     * fail are the two exceptions logged and the first URL shown in the message.
     */
    public static void openUrlWithReferrer(Context context, String url, String urlGooglePlay) {
        final String reference = ReferrerReceiver.buildReferrerQuery(context);
        String strField = null;
        try {
            strField = url;
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(strField + reference)));
        } catch (Exception e) {
            try {
                strField = urlGooglePlay;
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(strField + reference)));
            } catch (Exception e2) {
                AppLog.logger.logException(e);
                AppLog.logger.logException(e2);
                showMessageDialog(String.format(context.getString(R.string.could_not_load_website), url + reference), context);
            }
        }
    }

    /**
     * Drops everything up to and including the first dot, then turns the remaining dots into
     * underscores. "a.b.c" becomes "b_c", and a key without dots is returned unchanged.
     */
    public static String toKeyName(final String keyIn) {
        String key = keyIn;

        int idx = key.indexOf('.');

        if (idx >= 0) {
            key = key.substring(idx + 1);
        }

        idx = key.indexOf('.');
        key = key.replace('.', '_');

        return key;
    }

    /**
     * The repeat flags are cleared on the clone, not on countdownResult.countdown itself. The
     * clone is the only item in the list that is shown.
     */
    public static void showPremiumDialog(SettingsHostActivity activity, int requestCode, SettingsState settings, CountdownResult countdownResult) {
        final CountdownDataList countdownsList = new CountdownDataList();
        Countdown clone = countdownResult.countdown.clone();
        clone.clearRepeatFlag(Countdown.LAST_MONTH);
        clone.clearRepeatFlag(Countdown.LAST_4_WEEKS);
        clone.clearRepeatFlag(Countdown.LAST_3_WEEKS);
        clone.clearRepeatFlag(Countdown.LAST_2_WEEKS);
        clone.clearRepeatFlag(Countdown.LAST_WEEK);
        clone.clearRepeatFlag(Countdown.LAST_10_DAYS);
        clone.clearRepeatFlag(Countdown.ANNIVERSARIES);
        countdownsList.items.add(clone);
        final AppSettings appSettings = settings.appSettings;
        ForecastSettings forecastSettings = buildAlarmSettings(false, false, 0, false, appSettings.regionSettings.skipTimeStamp, false, false, 0, false, "", 0, true, 0, appSettings.infoAlpha, defaultRepeat, "", countdownsList, false, 0, false);
        startWakeupShow(activity, requestCode, appSettings, forecastSettings);
    }

    /**
     * Once the user accepts, "youtubeAgree" is stored and later calls report true without a
     * dialog. Dismissing the cancelable dialog with back invokes neither callback.
     */
    public static void showYoutubeDisclaimer(final SharedPreferences prefs, final Context context, final BooleanCallback callback) {

        if (!prefs.getBoolean("youtubeAgree", false)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // set title
            alertDialogBuilder.setTitle(R.string.disclaimer);

            // set dialog message
            alertDialogBuilder
                    .setMessage(R.string.youtube_disclaimer)
                    .setCancelable(true)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("youtubeAgree", true);
                            editor.apply();

                            if (callback != null) {
                                callback.onValue(true);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            if (callback != null) {
                                callback.onValue(false);
                            }
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        } else {
            callback.onValue(true);
        }
    }
}
