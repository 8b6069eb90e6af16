/*
 * Gives billing screens a connection listener whose disconnect callback does nothing, so each one
 * implements only the setup-finished callback.
 */
package billing;

import com.android.billingclient.api.BillingClientStateListener;

/**
 * A screen that connects to the billing client. A lost connection needs no handling here: the
 * screens connect again the next time they are created.
 */
public interface BillingSetupListener extends BillingClientStateListener {
    default void onBillingServiceDisconnected() {
    }
}
