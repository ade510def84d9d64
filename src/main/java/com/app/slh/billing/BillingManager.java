/*
 * initialize connects the client and loads owned in-app purchases into a map keyed by product id;
 * purchase looks up product details and launches the store flow; onPurchasesUpdated records
 * completed purchases as they arrive. Every listener call, success or error, is posted to the main
 * thread. The map is read and written under its own lock, since it is filled in billing callbacks
 * and read by callers. release ends the connection and nulls the client, after which reloads,
 * acknowledgements and queued flow launches are skipped.
 */
package com.app.slh.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the Play billing client for the one-time products: connects, keeps the owned purchases,
 * launches purchases and reports to the listener on the main thread. Without a store nothing is owned.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Each of these methods is invoked on the main thread through mHandler.
     */
    public interface BillingListener {
        void onBillingInitialized();
        void onProductPurchased(String productId, Purchase purchase);
        void onPurchaseHistoryRestored();
        void onBillingError(int errorCode, String errorMessage);
    }

    private final Activity mActivity;
    private final BillingListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Purchase> mPurchases = new HashMap<>();
    /**
     * Null until initialize and again after release.
     */
    private BillingClient mBillingClient;

    public BillingManager(Activity activity, BillingListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void initialize() {
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Only a successful setup loads purchases, which then ends in
                // onBillingInitialized; a failed one reports onBillingError instead.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    queryPurchases(false);
                else
                    error(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected");
            }
        });
    }

    /**
     * restored chooses which listener call follows a successful reload: onPurchaseHistoryRestored
     * or onBillingInitialized.
     */
    private void queryPurchases(final boolean restored) {
        if (mBillingClient == null)
            return;
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                error(result);
                return;
            }
            synchronized (mPurchases) {
                // Clear and refill happen under the lock, so readers see either the old set or the
                // complete new one, and purchases no longer returned drop out.
                mPurchases.clear();
                for (Purchase purchase : purchases)
                    keep(purchase);
            }
            mHandler.post(() -> {
                if (restored)
                    mListener.onPurchaseHistoryRestored();
                else
                    mListener.onBillingInitialized();
            });
        });
    }

    /**
     * Callers must hold the mPurchases lock. Pending and other non-purchased states are ignored; a
     * purchase covering several products is stored under each product id, and unacknowledged ones
     * are acknowledged with the result only logged.
     */
    private void keep(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return;
        for (String productId : purchase.getProducts())
            mPurchases.put(productId, purchase);
        if (!purchase.isAcknowledged() && mBillingClient != null) {
            mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(),
                    result -> Log.d(TAG, "Acknowledged: " + result.getResponseCode()));
        }
    }

    /**
     * False before initialize, after release and while the client is not connected.
     */
    public boolean isOneTimePurchaseSupported() {
        return mBillingClient != null && mBillingClient.isReady();
    }

    /**
     * Needs the client built by initialize; sku is the product id bought as an in-app product.
     */
    public void purchase(final Activity activity, final String sku) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build();
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product)).build(), (result, details) -> {
            // A failed query reports its own code; an OK query with no details reports
            // ITEM_UNAVAILABLE, e.g. for a product id the store does not know.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                error(result.getResponseCode() != BillingClient.BillingResponseCode.OK ? result.getResponseCode()
                        : BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, result.getDebugMessage());
                return;
            }
            final BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams
                            .newBuilder().setProductDetails(details.get(0)).build())).build();
            // The flow is launched on the main thread and skipped if release ran while the details
            // query was pending.
            mHandler.post(() -> {
                if (mBillingClient != null)
                    mBillingClient.launchBillingFlow(activity, params);
            });
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // Buying something already owned reloads purchases and answers with
        // onPurchaseHistoryRestored instead of onProductPurchased.
        if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases(true);
        } else if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
            error(result);
        } else {
            for (final Purchase purchase : purchases) {
                // Pending purchases are skipped here and produce no callback.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                synchronized (mPurchases) {
                    keep(purchase);
                }
                for (final String productId : purchase.getProducts())
                    mHandler.post(() -> mListener.onProductPurchased(productId, purchase));
            }
        }
    }

    /**
     * True only for products recorded as purchased by the last reload or by later updates.
     */
    public boolean hasPurchase(String sku) {
        synchronized (mPurchases) {
            return mPurchases.containsKey(sku);
        }
    }

    public Purchase getPurchase(String sku) {
        synchronized (mPurchases) {
            return mPurchases.get(sku);
        }
    }

    public void release() {
        if (mBillingClient != null) {
            // Nulling the client turns later reloads, acknowledgements and queued launches into
            // no-ops.
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    private void error(BillingResult result) {
        error(result.getResponseCode(), result.getDebugMessage());
    }

    private void error(final int code, final String message) {
        // Posted like every other listener call, so errors also arrive on the main thread.
        mHandler.post(() -> mListener.onBillingError(code, message));
    }
}
