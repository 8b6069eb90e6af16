package billing;

import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * A screen that receives purchase updates from the billing client.
 */
public interface BillingListener extends PurchasesUpdatedListener {
    /**
     * The user left the purchase flow without buying. Nothing to do unless the screen shows a
     * pending state.
     */
    default void onPurchaseCancelled() {
    }
}
