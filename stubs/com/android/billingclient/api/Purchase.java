// Stand-in for Play Billing's Purchase: one owned product, its state, token and whether it has
// been acknowledged. Made by BillingClient's store (see BillingClient.addPurchase).
package com.android.billingclient.api;

public final class Purchase {

    /** Stand-in for Purchase.PurchaseState. */
    public static final class PurchaseState {

        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    final String productId;
    final String productType;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    Purchase(String productId, String productType, String purchaseToken, int purchaseState,
            boolean acknowledged) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * The library's Purchase has no such method and never changes; this stub returns a copy marked
     * acknowledged, with all other fields kept.
     */
    Purchase acknowledge() {
        return new Purchase(productId, productType, purchaseToken, purchaseState, true);
    }

    @Override
    public String toString() {
        return "Purchase(" + productId + ", " + productType + ", state " + purchaseState
                + (acknowledged ? ", acknowledged)" : ")");
    }
}
