// Stand-in for Play Billing's Purchase (not served by a registry): an owned purchase, which only
// BillingClient.addTestPurchase (a test hook) creates.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    final String productType;
    private final List<String> products;
    private final String purchaseToken;
    private boolean acknowledged;

    Purchase(String productType, List<String> products, String purchaseToken) {
        this.productType = productType;
        this.products = Collections.unmodifiableList(products);
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    /** 1 = purchased (the only state the stand-in makes). */
    public int getPurchaseState() {
        return 1;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void setAcknowledged() {
        acknowledged = true;
    }

    @Override
    public String toString() {
        return "Purchase(" + productType + ", " + products + ", acknowledged=" + acknowledged + ")";
    }
}
