/*
 * Holds one Play Billing client for the app and runs a purchase in three steps. ensureConnected
 * opens the connection, with one attempt shared by every caller waiting. queryInventory stores the
 * owned in-app purchases and then the product details. launchPurchaseFlow either reports an owned
 * purchase or opens the store flow, whose outcome comes through the client's purchase listener
 * into onFlowEnded and on to the listener kept in flowListener. Each purchase reported as done
 * passes through report, which acknowledges it first when needed.
 */
package app.download;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bradatra.vd.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's wrapper over the Play Billing client: one client for the app, connected on demand.
 * The client answers on the main thread, so every callback here runs there too. Granting what a
 * purchase unlocks is the caller's job (PurchaseListener.onPurchased).
 */
public class BillingManager
{
    /** The in-app products the app sells. */
    private static final List<String> SKUS = Collections.singletonList("premium");

    /**
     * Created lazily by getInstance, since the constructor is private.
     */
    public static BillingManager instance;

    public interface PurchaseCallback
    {
        /**
         * ok is true only for the OK code; code and msg are the client's response code and debug
         * message.
         */
        void onResult(boolean ok, int code, String msg);
    }

    public interface PurchaseListener
    {
        /** The store's purchase screen opened. */
        void onSuccess();

        /**
         * Called once per purchased item after it is acknowledged; sku is the purchase's first
         * sku, or empty.
         */
        void onPurchased(String orderId, String token, String sku);

        void onError(int code, String msg);
    }

    private final BillingClient client;
    /** Callbacks waiting for the connection under way. */
    private final List<PurchaseCallback> waiting = new ArrayList<>();
    /**
     * Replaced only by a details query that succeeds; find and launch read it.
     */
    private List<SkuDetails> skuDetails = new ArrayList<>();
    /**
     * Snapshot from the last successful queryInventory, checked by launch so an owned item is not
     * bought again.
     */
    private List<Purchase> owned = new ArrayList<>();
    /** The listener of the flow in progress; null when none is. */
    private PurchaseListener flowListener;

    /**
     * synchronized keeps two threads from building two clients.
     */
    public static synchronized BillingManager getInstance()
    {
        if (instance == null)
        {
            instance = new BillingManager(App.context);
        }
        return instance;
    }

    private BillingManager(Context context)
    {
        // Every purchase update goes to onFlowEnded; with pending purchases enabled, onFlowEnded
        // skips them until they reach PURCHASED.
        client = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener()
        {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
            {
                onFlowEnded(result, purchases);
            }
        }).enablePendingPurchases().build();
    }

    /** Answers at once when connected; otherwise connects (one attempt for all who wait). */
    public void ensureConnected(PurchaseCallback callback)
    {
        if (client.isReady())
        {
            callback.onResult(true, BillingResponseCode.OK, "");
            return;
        }
        waiting.add(callback);
        // Only the first waiter starts a connection, and later ones are answered by that same
        // connected call; three calls before setup finishes give one startConnection and three
        // callbacks.
        if (waiting.size() > 1)
        {
            return;
        }
        client.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                connected(result.getResponseCode(), result.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // After a connection that succeeded nobody waits; the next call reconnects.
                connected(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected");
            }
        });
    }

    private void connected(int code, String msg)
    {
        // The list is copied and cleared before any callback runs, so a callback that calls
        // ensureConnected again starts a fresh attempt instead of changing the list being looped
        // over.
        List<PurchaseCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (PurchaseCallback callback : callbacks)
        {
            callback.onResult(code == BillingResponseCode.OK, code, msg);
        }
    }

    /** Loads the owned purchases, then the products' details (getSkuDetails). */
    public void queryInventory(final PurchaseCallback callback)
    {
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases)
            {
                // A failed purchase query ends here and leaves owned and skuDetails as they were.
                if (result.getResponseCode() != BillingResponseCode.OK)
                {
                    callback.onResult(false, result.getResponseCode(), result.getDebugMessage());
                    return;
                }
                owned = new ArrayList<>(purchases);
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(SKUS)
                    .setType(BillingClient.SkuType.INAPP).build();
                client.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list)
                    {
                        int code = result.getResponseCode();
                        // OK with a null list keeps the old details but still reports success;
                        // launchPurchaseFlow then reports ITEM_UNAVAILABLE if the sku is still not
                        // found.
                        if (code == BillingResponseCode.OK && list != null)
                        {
                            skuDetails = new ArrayList<>(list);
                        }
                        callback.onResult(code == BillingResponseCode.OK, code, result.getDebugMessage());
                    }
                });
            }
        });
    }

    public List<SkuDetails> getSkuDetails()
    {
        return skuDetails;
    }

    private SkuDetails find(String sku)
    {
        for (SkuDetails details : skuDetails)
        {
            if (sku.equals(details.getSku()))
            {
                return details;
            }
        }
        return null;
    }

    /** Loads the inventory first when the sku's details are not known yet. */
    public void launchPurchaseFlow(final Activity activity, final String sku,
                                   final PurchaseListener listener)
    {
        // Known details skip the query; otherwise the inventory is loaded once and the sku is
        // looked up again.
        if (find(sku) != null)
        {
            launch(activity, sku, listener);
            return;
        }
        queryInventory(new PurchaseCallback()
        {
            @Override
            public void onResult(boolean ok, int code, String msg)
            {
                if (!ok)
                {
                    listener.onError(code, msg);
                }
                else if (find(sku) == null)
                {
                    listener.onError(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable: " + sku);
                }
                else
                {
                    launch(activity, sku, listener);
                }
            }
        });
    }

    private void launch(Activity activity, String sku, PurchaseListener listener)
    {
        // A purchase already owned (found by queryInventory) is reported without a new flow.
        for (Purchase purchase : owned)
        {
            if (purchase.getSkus().contains(sku)
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                report(purchase, listener);
                return;
            }
        }
        // Set before launching because the result returns through the client's purchase listener,
        // not through this call.
        flowListener = listener;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(find(sku)).build();
        // OK here only means the store screen opened; the purchase itself is reported later in
        // onFlowEnded.
        BillingResult result = client.launchBillingFlow(activity, params);
        if (result.getResponseCode() == BillingResponseCode.OK)
        {
            listener.onSuccess();
        }
        else
        {
            // Cleared on failure so a later update is not sent to this listener.
            flowListener = null;
            listener.onError(result.getResponseCode(), result.getDebugMessage());
        }
    }

    private void onFlowEnded(BillingResult result, List<Purchase> purchases)
    {
        // The listener is taken and cleared first, so one flow reports to its listener once, and
        // an update with no flow in progress is ignored.
        PurchaseListener listener = flowListener;
        flowListener = null;
        if (listener == null)
        {
            return;
        }
        // A user cancel also arrives here as a non-OK code and goes to onError.
        if (result.getResponseCode() != BillingResponseCode.OK || purchases == null)
        {
            listener.onError(result.getResponseCode(), result.getDebugMessage());
            return;
        }
        // A pending purchase is reported once it is paid, by a later flow after queryInventory.
        for (Purchase purchase : purchases)
        {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                report(purchase, listener);
            }
        }
    }

    /** Acknowledges the purchase if needed (Play refunds unacknowledged ones), then reports it. */
    private void report(final Purchase purchase, final PurchaseListener listener)
    {
        // Only the first sku is reported; an empty sku list gives an empty string.
        final String sku = purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0);
        if (purchase.isAcknowledged())
        {
            listener.onPurchased(purchase.getOrderId(), purchase.getPurchaseToken(), sku);
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken()).build();
        // Acknowledging is asynchronous, so onPurchased waits for its OK, and a failed acknowledge
        // reports onError instead.
        client.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener()
        {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result)
            {
                if (result.getResponseCode() == BillingResponseCode.OK)
                {
                    listener.onPurchased(purchase.getOrderId(), purchase.getPurchaseToken(), sku);
                }
                else
                {
                    listener.onError(result.getResponseCode(), result.getDebugMessage());
                }
            }
        });
    }
}
