// Stand-in for Play Billing's BillingClientStateListener (not served by a registry): only the
// setup callback that the app implements.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
