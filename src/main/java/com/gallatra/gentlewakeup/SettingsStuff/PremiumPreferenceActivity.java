/*
 * Builds a purchase screen from the pref_premium XML and then fills it with live prices from Play
 * Billing. The host activity only attaches the fragment. The fragment's onCreate wires click
 * handlers for the static entries, decides whether the three-day trial entry stays, and starts a
 * BillingClient connection with itself as both setup and purchase listener. Once setup reports
 * code 0, subscriptions are queried, then in-app products, and showSubscriptionProducts adds the
 * function-only, bundle, monthly and yearly entries, each titled with its formatted price by
 * updatePreferenceTitle. Purchase clicks log an analytics event and hand the product id and
 * fetched details to SettingsHelper.purchaseProduct.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;

import billing.BillingListener;
import billing.BillingSetupListener;
import logging.AppLog;
import app.util.LaunchOptions;
import app.prefs.SettingsFragment;
import app.settings.ListenerPreference;
import app.settings.ParentItem;
import app.settings.ProductPreference;
import app.settings.SettingsHelper;
import app.settings.UnlockListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one PremiumPreferenceFragment, which does the billing and preference work.
 */
public class PremiumPreferenceActivity extends SettingsHostActivity {

    PremiumPreferenceFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new PremiumPreferenceFragment();
        attachFragment(fragment, savedInstanceState);
    }

    /**
     * Acts as the BillingClient's setup listener (onBillingSetupFinished) and purchase listener
     * (onPurchasesUpdated), so billing callbacks land here and add entries to the preference
     * screen.
     */
    public static class PremiumPreferenceFragment extends SettingsFragment
        implements BillingSetupListener, BillingListener {

    /**
     * Product id of the feature this screen sells; stays empty when inAppInfo is null, and gets
     * the discount suffix in onCreate when a discount applies today.
     */
    String productSku = "";
    /**
     * Subscription id bought and priced by the yearly entry; set once in onCreate.
     */
    String autoDiscountSku;
    /**
     * Its featureId is the product bought and priced by the monthly entry.
     */
    LaunchOptions unlockFunctionProduct;
    /**
     * Null until showPurchaseOptions creates it, and never created while noBillingInfo is true.
     */
    Preference unlockFunctionOnlyPreference;
    Preference proVersionPreference;

    Preference monthlyPreference;
    Preference yearlyPreference;
    PreferenceCategory allFeaturesCategory;
    PreferenceCategory bundleCategory;
    PreferenceCategory functionOnlyCategory;
    BillingClient billingClient;

    FirebaseAnalytics analytics;
    /**
     * True when settingsState.inAppInfo is null; then there is no single product, so the
     * function-only entry is skipped and every bundle is considered.
     */
    boolean noBillingInfo;

    @Override
    public void refreshState() {
    }

    /**
     * Second step of the setup chain: on code 0 (OK) from the subscription query it queries in-app
     * products and passes both result lists on; any other code leaves the screen without dynamic
     * entries.
     */
    private void queryPurchases(FirebaseAnalytics analytics, BillingResult billingResult, List purchasesList) {
        if (billingResult.getResponseCode() == 0) {

            SettingsHelper.queryInAppProducts(billingClient, settingsState.appSettings, (billingResult1, list) -> showSubscriptionProducts(purchasesList, analytics, billingResult1, list));
        }
    }

    /**
     * Buys the monthly subscription, whose id is unlockFunctionProduct.featureId, with the
     * subscription details from the first query.
     */
    private boolean onMonthlyPurchaseClick(FirebaseAnalytics analytics, List purchasesList, Preference p) {
        SettingsHelper.logEventWithId(context, "my_google_purchase_show", SettingsHelper.toPrefKey(unlockFunctionProduct.featureId), analytics);
        SettingsHelper.purchaseProduct(billingClient, activity, unlockFunctionProduct.featureId, purchasesList);
        return true;
    }

    /**
     * Same as the monthly handler, but for autoDiscountSku.
     */
    private boolean onYearlyPurchaseClick(FirebaseAnalytics analytics, List purchasesList, Preference p) {
        SettingsHelper.logEventWithId(context, "my_google_purchase_show", SettingsHelper.toPrefKey(autoDiscountSku), analytics);
        SettingsHelper.purchaseProduct(billingClient, activity, autoDiscountSku, purchasesList);
        return true;
    }

    /**
     * Final step of the setup chain; purchasesList holds subscription details and list holds
     * in-app product details. Nothing is added when the product query failed or returned no
     * products, so the monthly and yearly entries also depend on in-app products existing.
     */
    private void showSubscriptionProducts(List purchasesList, FirebaseAnalytics analytics, BillingResult billingResult, List list) {
        AppLog.logger.log("InApp", "onBillingSetupFinished list size: " + list.size());

        if (billingResult.getResponseCode() == 0 && list.size() > 0) {
            showPurchaseOptions(list, purchasesList);

            //Subscriptions
            monthlyPreference = new ProductPreference(context);
            monthlyPreference.setTitle(R.string.updates_included);
            monthlyPreference.setSummary(buildUnlockSummary(context.getString(R.string.renew_every_month)));
            monthlyPreference.setIcon(R.drawable.unlock);
            // Orders 1 and 2 put monthly above yearly inside allFeaturesCategory.
            monthlyPreference.setOrder(1);
            allFeaturesCategory.addPreference(monthlyPreference);
            monthlyPreference.setKey("unlockAllFutureMonthly");
            SettingsHelper.setClickListener(context, monthlyPreference, p -> onMonthlyPurchaseClick(analytics, purchasesList, p));

            yearlyPreference = new ProductPreference(context);
            yearlyPreference.setTitle(R.string.updates_included);
            yearlyPreference.setSummary(buildUnlockSummary(context.getString(R.string.renew_every_year)));
            yearlyPreference.setIcon(R.drawable.unlock);
            yearlyPreference.setOrder(2);
            allFeaturesCategory.addPreference(yearlyPreference);
            yearlyPreference.setKey("unlockAllFutureYearly");
            SettingsHelper.setClickListener(context, yearlyPreference, p -> onYearlyPurchaseClick(analytics, purchasesList, p));

            // Prices are looked up in the subscription list; a product missing from it keeps its
            // plain title.
            updatePreferenceTitle(monthlyPreference, unlockFunctionProduct.featureId, purchasesList);
            updatePreferenceTitle(yearlyPreference, autoDiscountSku, purchasesList);
        }
    }

    /**
     * Offers a three-day unlock of productSku; when needsFeatureInstallation is true the message
     * also mentions the extra download.
     */
    private boolean showThreeDaysUnlockDialog(Preference p) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        String message = context.getString(R.string.unlock_function_3_days);
        if (needsFeatureInstallation()) {
            message = message + "\n\n" + context.getString(R.string.download_additional_files_desc);
        }
        dlg.setMessage(message);
        dlg.setPositiveButton(R.string.unlock_three_days, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsHelper.logEventWithId(context, "my_unlock3", SettingsHelper.toPrefKey(productSku), analytics);
                SettingsHelper.showUnlockedDialog(productSku, 3, context, settingsState.appSettings,false, needsFeatureInstallation());
                // Reloads settings after the unlock so the screen shows the new state.
                reloadSettings();
            }
        });
        // Cancel needs no action, because AlertDialog dismisses itself when any of its buttons is
        // pressed.
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = dlg.create();
        alert.show();
        return true;
    }

    /**
     * Logs the launch with the bundle from createInstallDaysBundle, then opens the pro version's
     * store page.
     */
    private boolean onProVersionClick(Preference p) {
        Bundle bundle = SettingsHelper.createInstallDaysBundle(context);
        analytics.logEvent("my_launch_pro", bundle);
        SettingsHelper.openProStorePage(context);
        return true;
    }

    private boolean showUnlockedFeatures(Preference p) {
        String message = settingsState.appSettings.getUnlockedFeatureList(context);
        // A null list means no features are unlocked; otherwise the list follows a heading and a
        // blank line.
        if (message == null) {
            SettingsHelper.showMessageDialog(context.getString(R.string.no_features_unlocked), context);
        } else {
            SettingsHelper.showMessageDialog(context.getString(R.string.unlocked_features) + "\n\n" + message, context);
        }
        return true;
    }

    /**
     * Maps the boolean from queryAllPurchases to a message: false shows no_new_purchases, true
     * shows could_not_retrieve_purchases.
     */
    private void showRestoreResult(boolean e) {
        if (!e) {
            SettingsHelper.showMessageDialog(context.getString(R.string.no_new_purchases), context);
        } else {
            SettingsHelper.showMessageDialog(context.getString(R.string.could_not_retrieve_purchases), context);
        }
    }

    private boolean restorePurchases(Preference p) {
        // When the client is not ready the click is consumed with no query and no message.
        if (billingClient.isReady()) {
            SettingsHelper.queryAllPurchases(billingClient, settingsState.appSettings, context, activity, e -> showRestoreResult(e));
        }
        return true;
    }

    /**
     * Opens the unlock dialog for productSku; settings reload only when the listener's onUnlocked
     * is called.
     */
    private boolean onUnlockClick(Preference p) {
        SettingsHelper.showUnlockDialog(productSku, context, settingsState.appSettings, new UnlockListener() {
            @Override
            public void onUnlocked() {
                AppLog.logger.log("", "onUnlocked: " + settingsState.appSettings.toString());
                reloadSettings();
            }
        });
        return true;
    }

    private boolean onManageSubscriptionsClick(Preference p) {
        SettingsHelper.openWebsite(context, "https://play.google.com/store/account/subscriptions");
        return true;
    }

    /**
     * Buys productSku, which may carry the discount suffix, using the in-app product details.
     */
    private boolean onFunctionOnlyClick(List purchasesList, Preference p) {
        SettingsHelper.logEventWithId(context, "my_google_purchase_show", SettingsHelper.toPrefKey(productSku), analytics);
        SettingsHelper.purchaseProduct(billingClient, activity, productSku, purchasesList);
        return true;
    }

    /**
     * A cancelled purchase leaves the screen as it is.
     */
    @Override
    public void onPurchaseCancelled() {
    }

    /**
     * Adds the function-only category (order 2) and the bundle category (order 3) to the screen.
     * The bundle category is added first and removed at the end if no bundle qualified, so an
     * empty heading does not stay.
     */
    private void showPurchaseOptions(List<ProductDetails> productsList, List<ProductDetails> purchasesList) {
        if (!noBillingInfo) {
            functionOnlyCategory = new PreferenceCategory(context);
            functionOnlyCategory.setTitle(R.string.purchase_function_only);
            functionOnlyCategory.setOrder(2);
            getPreferenceScreen().addPreference(functionOnlyCategory);

            unlockFunctionOnlyPreference = new Preference(context);
            unlockFunctionOnlyPreference.setIcon(R.drawable.unlock);
            functionOnlyCategory.addPreference(unlockFunctionOnlyPreference);
            unlockFunctionOnlyPreference.setTitle(settingsState.inAppInfo.title);
            unlockFunctionOnlyPreference.setKey("unlockFunctionOnly");
            SettingsHelper.setClickListener(context, unlockFunctionOnlyPreference, e -> onFunctionOnlyClick(productsList, e));
        }

        bundleCategory = new PreferenceCategory(context);
        bundleCategory.setTitle(R.string.purchase_bundle);
        bundleCategory.setOrder(3);
        getPreferenceScreen().addPreference(bundleCategory);

        // Null when noBillingInfo skipped creating the function-only entry.
        if (unlockFunctionOnlyPreference != null) {
            updatePreferenceTitle(unlockFunctionOnlyPreference, productSku, productsList);
        }

        boolean bundleAdded = false;

        for (ParentItem parent : settingsState.appSettings.bundles) {
            // isInBundle is asked with the suffix removed, so a discounted and an undiscounted
            // productSku match the same bundles.
            String strippedProduct = settingsState.appSettings.stripDiscountSuffix(productSku);
            if (noBillingInfo || settingsState.appSettings.isInBundle(parent, strippedProduct)) {
                // Counts this bundle's children that are not yet unlocked.
                int count = 0;
                for (LaunchOptions child : parent.children) {
                    if (!settingsState.appSettings.isUnlocked(child.featureId, SettingsHelper.getAppPreferences(context))) {
                        count++;
                    }
                }
                // A bundle is offered only when at least two of its features are still locked;
                // e.g. three children with two unlocked give count 1 and no entry.
                if (count > 1) {
                    Preference bundlePreference = new Preference(context);
                    bundlePreference.setTitle(parent.title);
                    bundlePreference.setIcon(R.drawable.unlock);
                    String summaryStr = formatFeatureList(parent.children, true);
                    bundlePreference.setSummary(summaryStr);
                    updatePreferenceTitle(bundlePreference, parent.featureId, productsList);
                    bundlePreference.setKey(productSku);
                    // ListenerPreference(parent) keeps this loop's bundle in its listener field,
                    // so each entry buys its own bundle's featureId.
                    SettingsHelper.setClickListener(context, bundlePreference, new ListenerPreference(parent) {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            SettingsHelper.logEventWithId(context, "my_google_purchase_show", SettingsHelper.toPrefKey(listener.featureId), analytics);
                            SettingsHelper.purchaseProduct(billingClient, activity, listener.featureId, productsList);
                            return true;
                        }
                    });
                    bundleCategory.addPreference(bundlePreference);
                    bundleAdded = true;
                }
            }
        }

        if (!bundleAdded) {
            getPreferenceScreen().removePreference(bundleCategory);
        }
    }

    /**
     * Joins feature titles into a summary starting with "+ "; e.g. titles A and B give "+ A\n+ B"
     * with lineBreaks and "+ A, B" without, where only the first title gets the plus. An empty
     * list gives an empty string.
     */
    String formatFeatureList(ArrayList<LaunchOptions> features, boolean lineBreaks) {
        String summaryStr = "";
        for (LaunchOptions options : features) {
            if (!summaryStr.isEmpty()) {
                if (lineBreaks) {
                    summaryStr += "\n+ ";
                } else {
                    summaryStr += ", ";
                }
            } else {
                summaryStr = "+ ";
            }
            summaryStr += options.title;
        }
        return summaryStr;
    }

    /**
     * Forwards to the four-argument onPurchasesUpdated with this fragment's client and analytics.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        AppLog.logger.log("InApp", "PremiumPreference onPurchasesUpdated");
        onPurchasesUpdated(billingResult, list, billingClient, analytics);
    }

    /**
     * Puts the product's price in front of pref's title and leaves pref unchanged when sku is not
     * in productsList. A discounted one-time product (isAutoDiscountKey true and the stripped id
     * also found) gets its price, a discount tag and a summary comparing both prices; a
     * subscription gets price and period; anything else gets the price only.
     */
    void updatePreferenceTitle(Preference pref, String sku, List<ProductDetails> productsList) {
        ProductDetails fullPriceDetails = SettingsHelper.findPurchaseById(sku, productsList);
        ProductDetails discountedPriceDetails = null;
        if (settingsState.appSettings.isAutoDiscountKey(sku)) {
            discountedPriceDetails = SettingsHelper.findPurchaseById(settingsState.appSettings.stripDiscountSuffix(sku), productsList);
        }
        if (fullPriceDetails != null) {
            String title = "";
            if (pref.getTitle() != null) {
                title = " - \"" + pref.getTitle().toString() + "\"";
            }
            if (discountedPriceDetails != null && !SettingsHelper.isSubscription(fullPriceDetails)) {
                title = fullPriceDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() + " - \"" + pref.getTitle().toString() + " (" + context.getString(R.string.discount) + ")" + "\"";
                // Percent saved relative to the stripped id's price; e.g. stripped price 10.00 and
                // sku price 7.00 give (10 - 7) * 100 / 10 = 30, and the summary reads "10.00 ->
                // 7.00 = 30% " plus the discount text.
                double d = (SettingsHelper.getPriceAmount(discountedPriceDetails) - SettingsHelper.getPriceAmount(fullPriceDetails)) * 100.0 / SettingsHelper.getPriceAmount(discountedPriceDetails);
                pref.setSummary(discountedPriceDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() + " -> " + fullPriceDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() + " = " + String.format("%d", Math.round(d)) + "% " + context.getString(R.string.discount));
            } else if (SettingsHelper.isSubscription(fullPriceDetails)) {
                String periodPart = "";
                // Billing periods are ISO 8601 durations: P1M and P1Y map to the month and year
                // strings, and any other period, e.g. P3M, is shown raw.
                if (SettingsHelper.getFirstProductDetails(fullPriceDetails).getBillingPeriod().equalsIgnoreCase("P1M")) {
                    periodPart = " / " + context.getString(R.string.month);
                } else if (SettingsHelper.getFirstProductDetails(fullPriceDetails).getBillingPeriod().equalsIgnoreCase("P1Y")) {
                    periodPart = " / " + context.getString(R.string.year);
                } else {
                    periodPart = " / " + SettingsHelper.getFirstProductDetails(fullPriceDetails).getBillingPeriod();
                }
                // Reads price, period, then the quoted old title, e.g. 4.99 / month - "Updates".
                title = SettingsHelper.getFirstProductDetails(fullPriceDetails).getFormattedPrice() + periodPart + title;
            } else {
                title = fullPriceDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() + title;
            }
            pref.setTitle(title);
        }
    }

    /**
     * Shared summary for both subscription entries: the premium text, a blank line, then the
     * cancel text followed by the renewal text.
     */
    private String buildUnlockSummary(String renewalText) {
        return context.getString(R.string.always_latest_premium) + "\n\n" +
                context.getString(R.string.cancel_anytime) + " " + renewalText;
    }

    /**
     * Order matters: productSku is final before the view event and the trial checks use it, and
     * allFeaturesCategory is looked up before startConnection because billing callbacks add
     * entries to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_premium);
        unlockFunctionProduct = settingsState.appSettings.subscriptionFeature;

        autoDiscountSku = "gentlewakeup.subscription.auto_discount";
        if (settingsState.inAppInfo != null) {
            activity.setTitle(settingsState.inAppInfo.title + activity.getTitle());
            productSku = settingsState.inAppInfo.featureId;
        }
        // On a discount day the suffixed id becomes productSku, so purchases, analytics and price
        // lookups use the discounted product.
        if (settingsState.appSettings.isDiscountedToday(productSku, SettingsHelper.getAppPreferences(context))) {
            productSku = settingsState.appSettings.withDiscountSuffix(productSku);
        }

        analytics = FirebaseAnalytics.getInstance(context);

        SettingsHelper.logEventWithId(context, "my_view_purchase", SettingsHelper.toPrefKey(productSku), analytics);

        PreferenceGroup testThreeDaysCategory = (PreferenceGroup)findPreference("testThreeDaysCategory");

        noBillingInfo = (settingsState.inAppInfo == null);
        // noBillingInfo comes first so the short-circuit keeps a null inAppInfo from being
        // dereferenced. The trial is also hidden for the no-ads feature, on discount days, and
        // when getTestEndDate for productSku is above 0.
        boolean hideThreeDaysUnlock = noBillingInfo
                || settingsState.appSettings.stripDiscountSuffix(settingsState.inAppInfo.featureId).equals(settingsState.appSettings.noAdsFeature.featureId)
                || settingsState.appSettings.isDiscountedToday(productSku, SettingsHelper.getAppPreferences(context))
                || settingsState.appSettings.getTestEndDate(productSku, SettingsHelper.getAppPreferences(context)) > 0;
        if (hideThreeDaysUnlock) {
            testThreeDaysCategory.removePreference(findPreference("unlockForThreeDays"));
        } else {
            SettingsHelper.setClickListener(context, findPreference("unlockForThreeDays"), p -> showThreeDaysUnlockDialog(p));
        }

        SettingsHelper.setClickListener(context, findPreference("unlock"), p -> onUnlockClick(p));

        if (hideThreeDaysUnlock) {
            getPreferenceScreen().removePreference(testThreeDaysCategory);
        }

        proVersionPreference = findPreference("unlockByProVersion");
        // Without a premium edition the pro entry is removed rather than wired.
        if (!SettingsHelper.isPremiumAvailable()) {
            SettingsHelper.removePreference(this, proVersionPreference);
        } else {
            SettingsHelper.setClickListener(context, proVersionPreference, p -> onProVersionClick(p));
        }

        SettingsHelper.setClickListener(context, findPreference("listPurchases"), p -> showUnlockedFeatures(p));
        SettingsHelper.setClickListener(context, findPreference("restorePurchases"), p -> restorePurchases(p));
        Preference managePurchases = findPreference("manageSubscriptions");
        SettingsHelper.setClickListener(context, managePurchases, p -> onManageSubscriptionsClick(p));
        allFeaturesCategory = (PreferenceCategory) findPreference("allFeatures");

        // Pending purchases are enabled on the builder; this fragment receives purchase updates
        // here and, through startConnection, the setup result.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // endConnection runs only on a ready client; a client that is not ready is left as is.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        final int responseCode = billingResult.getResponseCode();
        AppLog.logger.log("InApp", "onBillingSetupFinished responseCode: " + responseCode + " activity.isFinishing: " + activity.isFinishing());

        // Setup finishes asynchronously, so it returns before any UI work when the activity is
        // already gone.
        if (SettingsHelper.isActivityGone(activity)) {
            return;
        }

        // A local analytics instance shadows the field and is the one captured by the query
        // callback.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putInt("responseCode", responseCode);
        analytics.logEvent("my_billing", params);

        // On Google Play builds setup ends here after logging, and no products are queried.
        if (SettingsHelper.isGooglePlayBuild()) {
            return;
        }

        // 0 is BillingResponseCode.OK and starts the chain querySubscriptions, queryPurchases,
        // queryInAppProducts, showSubscriptionProducts.
        if (responseCode == 0) {
            SettingsHelper.querySubscriptions(billingClient, settingsState.appSettings, (billingResult1, purchasesList) -> queryPurchases(analytics, billingResult1, purchasesList));
        } else if (!SettingsHelper.isPremiumAvailable()) {
            if (responseCode == 3) {
                SettingsHelper.showMessageDialog(context.getString(R.string.play_store_installed), context);
            } else if (billingResult.getResponseCode() == 1) {
                // ignore
            } else {
                SettingsHelper.showMessageDialog(String.format(context.getString(R.string.billing_error), responseCode), context);
            }
        }
    }

    }


}
