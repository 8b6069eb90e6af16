// Stand-in for Play Billing's BillingClient (not served by a registry): connects at once, answers
// unpaid (no purchases unless a test adds one with addTestPurchase), gives product details with a
// plain price for the products asked, and every purchase flow ends as cancelled by the user.
// Callbacks arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int ITEM_NOT_OWNED = 8;

    private static final String FORMATTED_PRICE = "$1.99";
    private static final long PRICE_MICROS = 1_990_000L;

    /** Owned purchases, shared by all clients; filled only by addTestPurchase. */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static int tokenCounter;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here; Play Billing's builder keeps it to bind to the Play Store
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub; in Play Billing this call turns on support for pending
         * purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is needed");
            }
            return new BillingClient(listener);
        }
    }

    /** Test hook, the only way to own something: adds a purchased, unacknowledged purchase. */
    public static Purchase addTestPurchase(String productType, String productId) {
        synchronized (ownedPurchases) {
            Purchase p = new Purchase(productType, Collections.singletonList(productId),
                    "stand-in-token-" + (++tokenCounter));
            ownedPurchases.add(p);
            return p;
        }
    }

    /** Test hook: forgets the purchases added by addTestPurchase. */
    public static void clearTestPurchases() {
        synchronized (ownedPurchases) {
            ownedPurchases.clear();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        post(() -> listener.onBillingSetupFinished(result(OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onProductDetailsResponse(result(SERVICE_DISCONNECTED, "not connected"), new ArrayList<>()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(makeDetails(product.productId, product.productType));
        }
        post(() -> listener.onProductDetailsResponse(result(OK, ""), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(result(SERVICE_DISCONNECTED, "not connected"), new ArrayList<>()));
            return;
        }
        List<Purchase> owned = new ArrayList<>();
        synchronized (ownedPurchases) {
            for (Purchase p : ownedPurchases) {
                if (p.productType.equals(params.productType)) {
                    owned.add(p);
                }
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(OK, ""), owned));
    }

    /** Buys nothing: answers USER_CANCELED, and the purchases listener hears the same. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult cancelled = result(USER_CANCELED, "stand-in: no purchase flow");
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(cancelled, null));
        return cancelled;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase found = null;
        synchronized (ownedPurchases) {
            for (Purchase p : ownedPurchases) {
                if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                    found = p;
                }
            }
        }
        final BillingResult answer;
        if (!ready) {
            answer = result(SERVICE_DISCONNECTED, "not connected");
        } else if (found == null) {
            answer = result(ITEM_NOT_OWNED, "unknown purchase token");
        } else {
            found.setAcknowledged();
            answer = result(OK, "");
        }
        post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private static ProductDetails makeDetails(String productId, String productType) {
        // The billing period is guessed from the id here: "year" or "annual" anywhere in it, in
        // any case, gives P1Y, else P1M. Play Billing takes the period from the offer set up for
        // the product.
        if ("subs".equals(productType)) {
            String lower = productId.toLowerCase(java.util.Locale.ROOT);
            String period = lower.contains("year") || lower.contains("annual") ? "P1Y" : "P1M";
            ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(period, FORMATTED_PRICE, PRICE_MICROS);
            ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
                    "offer-" + productId, new ProductDetails.PricingPhases(Collections.singletonList(phase)));
            return new ProductDetails(productId, productType, productId, null, Collections.singletonList(offer));
        }
        return new ProductDetails(productId, productType, productId,
                new ProductDetails.OneTimePurchaseOfferDetails(FORMATTED_PRICE, PRICE_MICROS), null);
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        // With no main looper the callback runs at once on the calling thread, before the call
        // returns; Play Billing always answers on the main thread.
        if (main == null) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }
}
