// Stand-in for Play Billing's BillingClient and its Builder. No Play store is reached: the client
// answers from a store kept in this process, which starts unpaid (no purchase exists, and a
// purchase flow ends with USER_CANCELED). A test adds purchases with the static addPurchase, lets
// the next flow be paid with payNextBillingFlow, and empties the store with resetStore.
// Every answer reaches its listener as a callback posted to the main Looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import billing.AcknowledgePurchaseParams;
import billing.AcknowledgePurchaseResponseListener;
import billing.BillingClientStateListener;
import billing.ProductDetailsResponseListener;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.QueryPurchasesParams;

public final class BillingClient {

    /** Stand-in for BillingClient.BillingResponseCode. */
    public static final class BillingResponseCode {

        /**
         * Only these six codes exist here. Play Billing's BillingResponseCode also has others,
         * such as SERVICE_UNAVAILABLE (2), BILLING_UNAVAILABLE (3) and ERROR (6), which this
         * client never returns.
         */
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    // The store: what the account owns, shared by every client, as on a device.
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static boolean nextFlowPaid = false;

    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 1;
    private static final int CLOSED = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int state = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests: the account now owns the product (purchased, not yet acknowledged). */
    public static Purchase addPurchase(String productId, String productType) {
        Purchase purchase = new Purchase(productId, productType, UUID.randomUUID().toString(),
                Purchase.PurchaseState.PURCHASED, false);
        synchronized (ownedPurchases) {
            ownedPurchases.add(purchase);
        }
        return purchase;
    }

    /** For tests: the next purchase flow ends paid, and its product is then owned. */
    public static void payNextBillingFlow() {
        synchronized (ownedPurchases) {
            nextFlowPaid = true;
        }
    }

    /** For tests: back to unpaid, with no purchase owned. */
    public static void resetStore() {
        synchronized (ownedPurchases) {
            ownedPurchases.clear();
            nextFlowPaid = false;
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        if (state == CLOSED) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingSetupFinished(result(BillingResponseCode.SERVICE_DISCONNECTED,
                            "Client was already closed and can't be reused."));
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (state == CLOSED) {
                    return;
                }
                state = CONNECTED;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        state = CLOSED;
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final boolean ready = state == CONNECTED;
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
                    return;
                }
                List<Purchase> found = new ArrayList<>();
                synchronized (ownedPurchases) {
                    for (Purchase purchase : ownedPurchases) {
                        if (purchase.productType.equals(params.getProductType())) {
                            found.add(purchase);
                        }
                    }
                }
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params,
            final ProductDetailsResponseListener listener) {
        final boolean ready = state == CONNECTED;
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onProductDetailsResponse(disconnected(), new ArrayList<ProductDetails>());
                    return;
                }
                // Every product asked about is on sale.
                List<ProductDetails> details = new ArrayList<>();
                for (QueryProductDetailsParams.Product product : params.productList) {
                    details.add(new ProductDetails(product.productId, product.productType));
                }
                listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /**
     * Starts a purchase flow for the first product in the params. The returned result says whether
     * the flow started; how it ended reaches the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (state != CONNECTED) {
            return disconnected();
        }
        if (activity == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "An activity is needed to launch the flow.");
        }
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        final BillingResult outcome;
        final List<Purchase> bought;
        synchronized (ownedPurchases) {
            if (owns(product.productId)) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                bought = null;
            } else if (nextFlowPaid) {
                nextFlowPaid = false;
                Purchase purchase = new Purchase(product.productId, product.productType,
                        UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED, false);
                ownedPurchases.add(purchase);
                outcome = result(BillingResponseCode.OK, "");
                bought = Collections.singletonList(purchase);
            } else {
                outcome = result(BillingResponseCode.USER_CANCELED, "The purchase flow ended without payment.");
                bought = null;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(outcome, bought);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        final boolean ready = state == CONNECTED;
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onAcknowledgePurchaseResponse(disconnected());
                    return;
                }
                boolean found = false;
                synchronized (ownedPurchases) {
                    for (int i = 0; i < ownedPurchases.size(); i++) {
                        Purchase purchase = ownedPurchases.get(i);
                        if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                            ownedPurchases.set(i, purchase.acknowledge());
                            found = true;
                            break;
                        }
                    }
                }
                listener.onAcknowledgePurchaseResponse(found
                        ? result(BillingResponseCode.OK, "")
                        : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has that token."));
            }
        });
    }

    private static boolean owns(String productId) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.productId.equals(productId)) {
                return true;
            }
        }
        return false;
    }

    private void post(Runnable answer) {
        mainHandler.post(answer);
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The client is not connected.");
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            // The Context is only checked for null and then dropped, whereas the Play Billing
            // client uses it to connect to the billing service on the device.
            return new BillingClient(listener);
        }
    }
}
