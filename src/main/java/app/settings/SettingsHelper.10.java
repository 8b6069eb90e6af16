package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.weatherproof.R;

import app.alarm.AlarmConfig;
import app.audio.SoundDescriptor;
import app.audio.SoundItem;
import app.billing.PurchasesCallback;
import app.billing.PurchasesQuery;
import app.system.BrightnessController;
import app.countdown.Countdown;
import app.countdown.ProSettings;
import app.dynamic.FeatureRegistry;
import app.fragment.ForecastSettings;
import app.launch.ActivityLauncher;
import app.log.Action;
import app.log.AppLog;
import app.log.InAppInfo;
import app.prefs.AppSettings;
import app.prefs.SettingsLauncher;
import app.prefs.SettingsState;
import app.prefs.ThemeSettings;
import app.wakeup.AlarmState;
import app.weather.RegionSettings;
import app.workout.WorkoutEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SettingsHelper extends AppLog {
	public static boolean firstStartDone;
	public static boolean settingsChanged;
    public static int lastPageIndex;
	public static int defaultCount = 1;
	static boolean dialogShown;


	public static ForecastSettings createPlan(AppSettings weatherSettings) {
        RegionSettings regionSettings = weatherSettings.regionSettings;
        ProSettings proSettings;
        // proSettings is assigned inside the argument list and passed again later in it, so both
        // arguments are weatherSettings.proSettings.
        return buildAlarmSettings(false, false, 0, regionSettings.rainVolumeUnit, regionSettings.forecastResolution, (proSettings = weatherSettings.proSettings).humidityFilter, false, 0, false, "", 0, false, 0, weatherSettings.infoAlpha, lastPageIndex, "", proSettings, true, 0, false);
	}

    /**
     * The result is clamped to y0 at or below x0 and to y1 at or above x0 + dx. When dx is 0 or
     * negative, one of the first two tests always holds, so the division is never reached. For
     * example, x0 100, dx 50, y0 0, y1 1 and x 125 give 0.5.
     */
    public static float lerp(long x, long x0, int dx, float y0, float y1) {
		if (x<=x0)
			return y0;
		if (x>=(x0+dx)) {
			return y1;
		}
		return y0+(y1-y0)*(x-x0)/dx;
	}

	public static void prepareAlarm(final Context context, final AlarmManagement alarmManagement, final AppSettings appSettings, final AlarmConfig alarmSettings, final ActivityLauncher launcher, final Action runCallback, final BooleanCallback callback) {
		checkAlarmPermissions(context, alarmManagement, appSettings, granted -> onAlarmPermissionsChecked(context, alarmManagement, appSettings, alarmSettings, launcher, runCallback, callback, granted));
	}

	/**
	 * Same clamping as the float version, but in int. The product (y1 - y0) * (x - x0) must fit in
	 * an int, and the division truncates toward zero. For example, x0 0, dx 3, y0 0, y1 10 and x 1
	 * give 3, and with y0 10 and y1 0 they give 7.
	 */
	public static int lerp(int x, int x0, int dx, int y0, int y1) {
		if (x<=x0)
			return y0;
		if (x>=(x0+dx)) {
			return y1;
		}
		return y0+(y1-y0)*(x-x0)/dx;
	}

	public static boolean isExpired(long millis, AlarmState state) {
		// An endTime of 0 or less means no end. At exactly endTime the state already counts as
		// expired.
		return state.endTime > 0 && millis >= state.endTime;
	}

	public static boolean hasSchedule(AlarmState alarm) {
		// Any repeatMode of 0 or more counts as a schedule. A negative repeatMode only counts when
		// hasCustomSchedule is set.
		return alarm.repeatMode >= 0 || alarm.hasCustomSchedule;
	}

	public static boolean hasDynamicResources(Context context) {
        return FeatureRegistry.get(context).getInstalledModules().contains("dynamicResources");
    }

    public static boolean isNonZero (int value){
		return value !=0;
	}

	public static boolean needsOverlayPermission(Context context) {
		// The overlay check only applies from API 29. Because isGooglePlayBuild() returns true and
		// isAlternateStore() returns false, the store condition is false and this method returns
		// false.
		if (Build.VERSION.SDK_INT >= 29
				&& (!SettingsHelper.isGooglePlayBuild() || SettingsHelper.isAlternateStore())) {
			return !Settings.canDrawOverlays(context);
		}
		return false;
	}

	static boolean isUnshown(AppSettings settings, SharedPreferences prefs){
		String featureId = settings.workoutsFeature.key;
		return !settings.isAvailable(featureId, prefs);
	}

	public static String getPremiumFreeMessage(Context context) {
		return context.getString(R.string.test_premium_free)
				+ ".\n\n" + context.getString(R.string.part_bigger_app) + "\n\n" + context.getString(R.string.download_full_app_desc);
	}

	public static void showErrorDialog(Context context, Exception exception, String message, boolean finished){
        showDialog(context, buildMailtoUri(context, exception, message, getDeviceInfo(context) + "\n" + AppLog.logger.describe()), finished);
	}

	public static String getNeedMoreFeaturesMessage(Context context) {
		return context.getString(R.string.need_more_features_question)
				+ "\n\n" + context.getString(R.string.part_bigger_app) + "\n\n" + context.getString(R.string.download_full_app_desc);
	}

	public static boolean isAlternateStore() {
		return false;
	}

	static void ensurePermissionState(final Context context) {
        // All three listener outcomes call launchUpgrade, so the next step runs however the check
        // is ended.
        checkAlarmKiller(context, new AdEventListener() {
            @Override
            public void onOpen() {
                launchUpgrade(context);
            }

            @Override
            public void onDismiss() {
                launchUpgrade(context);
            }

            @Override
            public void onClose() {
                launchUpgrade(context);
            }
        });
    }

    public static void reportPermissionError(Context context, Exception exception, String detail, final String message, AlarmManagement alarmManagement, AppSettings settings, boolean b){
        String error = buildErrorReport(context,exception,detail,message,alarmManagement,settings);
        showDialog(context,error, b);
    }

    public static String getEntryLabelForInt(int value, ListPreference preference){
        return valueOrCustomInt(preference,findEntryForValue(String.valueOf(value), preference.getEntries(), preference.getEntryValues()));
    }

    public static boolean isGooglePlayBuild() {
        return true;
    }

    static void launchUpgrade(Context context) {
        checkDoNotDisturb(context, null);
    }

    public static boolean isValidOffset(double offset){
        // Both bounds are inclusive. NaN fails both comparisons, so it returns false.
        return offset<=1.0 && offset>=-1.0;
    }

    public static String getEntryLabel(String value, ListPreference preference){
        return valueOrCustomInt(preference,findEntryForValue(value, preference.getEntries(), preference.getEntryValues()));
    }

    public static boolean isSubscription(ProductDetails skuDetails){
        return skuDetails.getProductType().equals("subs");
    }

    public static boolean canWriteSystemSettings() {
		return wasWithinLastDay(0, 1, 9, 2019);
	}

	public static boolean isFeatureEnabled() {
		return true;
	}

    // Corrects the given value by a seasonal term for the day and by longitude / 15
    public static double computeSunOffset(int year, double latitude, double longitude) {
        // The two sine terms depend only on the year argument, so the result changes with it and
        // not with the day or the time.
        double declination = -0.171 * Math.sin((0.0337 * year) + 0.465) - 0.1299 * Math.sin((0.01787 * year) - 0.168);
        // Dividing longitude by 15 turns degrees into hours at 15 degrees per hour, so a longitude
        // of 45 subtracts 3.0.
        double sunOffset = (latitude - declination - (longitude / 15.0));
        return sunOffset;
    }

	private static String toFlag(boolean flag) {
		return flag ? "1":"0";
	}

	public static boolean isTestMode() {
		return false;
	}

	public static boolean isPlayStoreOnly() {
		return isGooglePlayBuild() && !isAlternateStore();
	}

	public static boolean hasAlarmKiller(Context context, String keyAlarmKiller) {
		// The key is matched against either the brand or the manufacturer, ignoring case.
		return Build.BRAND.equalsIgnoreCase(keyAlarmKiller) || Build.MANUFACTURER.equalsIgnoreCase(keyAlarmKiller);
	}

    public static boolean isPremiumAvailable() {
		return true;
	}

    private static void onActivityResultHandled(Context context, int resultCode, Intent settingsIntent) {
        if (resultCode == Activity.RESULT_OK) {
            // Write-settings access is rechecked only when the settings screen returns RESULT_OK.
            BrightnessController.checkWriteSettings(context);
        }
    }

    private static void notifyCallback(BooleanCallback callback, boolean value, boolean b) {
        // A null callback is ignored.
        if (callback != null) callback.onValue(value);
    }

    public static boolean showDiscountOffer(final int templateId, final InAppInfo info, final Context context, final Activity activity, final SharedPreferences prefs, double discountValue, String discountCodeReason, final BooleanCallback callback, final AppSettings Settings) {
		final String infoType = "discount";
		// The checks short-circuit in order. False is returned, and no dialog appears, when the
		// feature is already available or when a discount date other than 0 is stored for this key
		// plus template id.
		return !Settings.isAvailable(info.key, prefs)
				&& Settings.getDiscountDate(info.key + String.valueOf(templateId), prefs) == 0L
				&& maybeShowPromotion(context, prefs, discountValue, R.drawable.discount, context.getString(R.string.discount_offer), String.format(context.getString(R.string.feature_discount_today), info.title), context.getString(R.string.view_offer), "firstStart", discountCodeReason + String.valueOf(templateId), new IntCallback() {
					@Override
					public void onValue(int response) {
						// Every response, positive or not, stores the current time under both the
						// template-specific key and the plain key. After that, this template's
						// offer fails the date check and is not offered again.
						SharedPreferences.Editor editor = prefs.edit();
						Settings.setDiscountDate(info.key + String.valueOf(templateId), editor, System.currentTimeMillis());
						Settings.setDiscountDate(info.key, editor, System.currentTimeMillis());
						editor.apply();
						logAnswerEvent(context, infoType + "_" + toPrefKey(info.key), response);
						if (response == DialogInterface.BUTTON_POSITIVE) {
							SettingsState arguments = new SettingsState();
							arguments.appSettings = Settings;
							arguments.inAppInfo = info;
							// 901 is the request code that the premium screen's result comes back
							// with.
							SettingsLauncher.startActivityWithSettings(activity, arguments, 901, PremiumPreferenceActivity.class);
						}
						if (response == DialogInterface.BUTTON_NEUTRAL)
							showMessageDialog(context.getString(R.string.later_offer), context);
						if (callback != null)
							callback.onValue(true);
					}
				});
    }

	public static int resolveResourceId(Context ctxt, String name) {
		return getRawResourceId(ctxt, name);
	}

    private static void applyAlarmSetup(final Context context, final AlarmManagement alarmManagement, final AppSettings appSettings, final AlarmConfig alarmSettings, final boolean trackContext, final ActivityLauncher launcher, final Action runCallback, final BooleanCallback callback, final boolean enableAlarm) {
        requestWriteSettingsAccess(context, alarmManagement, appSettings, new ResultCallback() {
            @Override
            public void onValue(boolean b, Intent settingsIntent) {
                handleSettingsResult(alarmSettings, context, alarmManagement, appSettings, trackContext, enableAlarm, launcher, runCallback, callback, b, settingsIntent);
            }
        });
    }

	public static int findResourceIdentifier(Context context, String str, String str2, String packageName) {
		return context.getResources().getIdentifier(str2, str, packageName);
	}

	private static void applyPurchasesOnUiThread(final Activity activity, final List list, final Context context, final AppSettings appSettings, final BooleanCallback callback, final BillingResult billingResult, final List subscriptionPurchases) {
		// applyPurchases runs on the activity's UI thread, whichever thread delivered the billing
		// result.
		activity.runOnUiThread(() -> applyPurchases(list, subscriptionPurchases, context, appSettings, callback));
	}

	private static void queryAllActivePurchases(final BillingClient client, final Activity activity, final Context context, final AppSettings appSettings, final BooleanCallback callback, final BillingResult result, final List list) {
		querySubscriptions(client, (billingResult, subscriptionPurchases) -> applyPurchasesOnUiThread(activity, list, context, appSettings, callback, billingResult, subscriptionPurchases));
	}

	public static void queryAllPurchases(final BillingClient client,
										 final AppSettings appSettings,
										 final Context context,
										 final Activity activity,
										 final BooleanCallback callback) {
		// In-app purchases are queried first. The subscription query starts from inside that
		// callback, and both purchase lists reach applyPurchases together.
		queryInAppProducts(client, (billingResult, purchases) -> queryAllActivePurchases(client, activity, context, appSettings, callback, billingResult, purchases));
	}

	public static String getAppLabel(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getShareMessage(Context context) {
		return "This countdown has been created with the Android App \"" + getAppName(context) + "\". " +
				"You can get the countdown on your device for free by using this link:\n";
	}

	public static boolean isWidgetAvailable(Context context, Countdown countdown) {
		// True only when the style has no bundled resource id and the dynamic resources module is
		// not installed.
		return getResourceId(context, countdown.style) == 0 && !hasDynamicResources(context);
	}

	public static void setChangeListener(final Context context, Preference preference, final Preference.OnPreferenceChangeListener l) {
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				return notifyPreferenceChange(context, l, preference, o);
			}
		});
	}

	public static String toPrefKey(String key) {
		return toKeyName(key);
	}

	public static void setClickListener(final Context context, Preference preference, final Preference.OnPreferenceClickListener l) {
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return handlePreferenceClick(context, l, preference);
			}
		});
	}

	public static ArrayList<WorkoutEntry> getDayActivities(Context context, AppSettings appSettings) {
		return getWorkoutDayOptions(context, appSettings, appSettings.workoutSettings.dayIndex);
	}

	public static ProductDetails.PricingPhase getFirstProductDetails(ProductDetails details) {
		// This takes the first offer and its first pricing phase. A product with no offer or no
		// phase makes get(0) throw.
		return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
	}

	private static void onListItemSelected(StringCallback callback, ArrayList list, DialogInterface dialog, int which) {
		// which indexes into list, whose items must be Strings or the cast throws.
		callback.onValue((String) list.get(which));
	}

	public static boolean isIconAvailable(
			Context context, String resourceType, String name) {
		return getTypedResourceId(context, resourceType, name) == 0
				&& !hasDynamicResources(context);
	}

	public static Calendar getCalendar(Context context) {
		return Calendar.getInstance();
	}

	public static boolean shouldShowTip(String key, AppSettings settings, SharedPreferences prefs) {
		return isUnshown(settings, prefs) && !key.equals("workout_my_activities");
	}

	public static boolean hasSunriseIcon(Context context, ThemeSettings themeSettings) {
		// Backgrounds starting with "sunrise" are excluded. Others are looked up as drawables with
		// "l" appended, so "forest" is looked up as "forestl".
		return !themeSettings.background.startsWith("sunrise")
				&& isIconAvailable(context,"drawable",themeSettings.background + "l");
	}

	public static boolean isDisplayable(Context context, SoundDescriptor audioFile) {
		return audioFile instanceof SoundItem
				&& audioFile.getResourceId(context) == 0
				&& !((SoundItem)audioFile).isBuiltIn()
				&& !hasDynamicResources(context);
	}

	public static String getDayLabel(AppSettings appSettings, Context context) {
		// dayIndex is zero-based here, so index 0 is shown as day 1.
		return String.format(context.getString(R.string.day_x), appSettings.workoutSettings.dayIndex + 1);
	}

	public static void showTimeShiftInfo(final Context context, final AlarmSettings.WakeupAlarm alarm, final Action onTimeShift) {
		showTimeZonePicker(context, context.getString(R.string.set_time_shift_info), new StringCallback() {
			@Override
			public void onValue(String value) {
				showDatePicker(alarm, context, onTimeShift, value);
			}
		});
	}

	public static int getDefaultRepeatCount() {return 3;}

	public static long getDaysSince(SharedPreferences prefs) {
		// toDays truncates, so 47 hours counts as 1 day.
		return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - getInitialDate(prefs));
	}

	public static void setPasteButton(final Context context, final EditText text, AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard.hasPrimaryClip()) {
					// Only the first clip item is pasted. coerceToText also yields text for URI or
					// intent items.
					CharSequence pastedText = clipboard.getPrimaryClip().getItemAt(0).coerceToText(context);
					text.setText(pastedText.toString());
				}
			}
		});
	}

	public static void runCallback(Activity activity, Context context, SharedPreferences prefs, AppSettings appSettings, Action action) {
		// A null action does nothing.
		if (action != null) {
			action.run();
		}
	}

	public static SharedPreferences getPrefs(Context context, String name) {
		// MODE_PRIVATE limits the preferences file to this app's user id.
		return getProtectedContext(context).getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getStoreUrl(Context context) {
		return "https://play.google.com/store/apps/details?id=com.example.weatherapp";
	}

	public static void clearButtonIcons(Button button) {
		button.setCompoundDrawables(null, null, null, null);
	}

	public static void showMessage(Context context, String s, int i) {
		openYoutubeUrl(context, s,true, i);
	}

	public static String getAppName(Context context) {
		// The English locale keeps the name consistent with the English share message built in
		// getShareMessage.
		return getLocalizedText(new Locale("en"), R.string.app_name, context);
	}

	/**
	 * This uses product type "inapp". querySubscriptions uses "subs", the same value
	 * isSubscription compares with.
	 */
	public static void queryInAppProducts(BillingClient client, PurchasesCallback callback) {
		client.g(PurchasesQuery.newBuilder().setProductType("inapp").build(), callback);
	}

	public static void querySubscriptions(BillingClient client, PurchasesCallback callback) {
		client.g(PurchasesQuery.newBuilder().setProductType("subs").build(), callback);
	}

	public static boolean isActivityGone(SettingsHostActivity host) {
		// True as soon as finishing has started, before the activity is destroyed.
		return host.isFinishing() || host.isDestroyed();
	}
}
