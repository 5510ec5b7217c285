// Stand-in for the Play Billing client (stubs/): BillingClient. It connects, lists no purchase,
// sells one in-app product, "premium", and a purchase flow ends USER_CANCELED (unpaid). Only a test's
// own call (setNextFlowPurchases) makes the next flow a purchase; setConnectionResponse makes
// connections fail. Every listener is called later on the main thread, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class BillingClient
{
    /** The store's catalog: the only product and its price string. */
    public static final String PREMIUM_SKU = "premium";
    public static final String PREMIUM_PRICE = "$2.99";

    private static int connectionResponse = BillingResponseCode.OK;
    private static boolean nextFlowPurchases;

    /** Test hook: the response of every later startConnection (SERVICE_DISCONNECTED calls
     * onBillingServiceDisconnected); stays until set back to OK. */
    public static void setConnectionResponse(int code)
    {
        connectionResponse = code;
    }

    /** Test hook: the next purchase flow (one only) buys the asked sku instead of being canceled. */
    public static void setNextFlowPurchases(boolean purchases)
    {
        nextFlowPurchases = purchases;
    }

    public @interface BillingResponseCode
    {
        int SERVICE_TIMEOUT = -3, FEATURE_NOT_SUPPORTED = -2, SERVICE_DISCONNECTED = -1, OK = 0,
            USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            DEVELOPER_ERROR = 5, ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType
    {
        String INAPP = "inapp", SUBS = "subs";
    }

    public static class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            if (listener == null)
            {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    private final PurchasesUpdatedListener updatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        updatedListener = listener;
    }

    private static void post(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private BillingResult result()
    {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
            : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    public boolean isReady()
    {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener)
    {
        final int code = connectionResponse;
        post(() -> {
            ready = code == BillingResponseCode.OK;
            if (code == BillingResponseCode.SERVICE_DISCONNECTED)
            {
                listener.onBillingServiceDisconnected();
            }
            else
            {
                listener.onBillingSetupFinished(new BillingResult(code,
                    ready ? "" : "Billing service unavailable (response code " + code + ")."));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener)
    {
        final BillingResult result = result();
        final List<SkuDetails> found = new ArrayList<>();
        if (ready && SkuType.INAPP.equals(params.type) && params.skus.contains(PREMIUM_SKU))
        {
            found.add(new SkuDetails(PREMIUM_SKU, PREMIUM_PRICE));
        }
        post(() -> listener.onSkuDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener)
    {
        final BillingResult result = result();
        post(() -> listener.onQueryPurchasesResponse(result, new ArrayList<Purchase>()));
    }

    /** Returns OK when the flow starts; its end reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!ready)
        {
            return result();
        }
        final boolean buys = nextFlowPurchases;
        nextFlowPurchases = false;
        final String sku = params.skuDetails.getSku();
        post(() -> {
            if (buys)
            {
                String orderId = "GPA." + (1000 + new Random().nextInt(9000)) + "-" + System.currentTimeMillis();
                Purchase purchase = new Purchase(orderId, UUID.randomUUID().toString(), sku);
                updatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase));
            }
            else
            {
                updatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                    "The purchase was canceled."), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener)
    {
        final BillingResult result = result();
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}
