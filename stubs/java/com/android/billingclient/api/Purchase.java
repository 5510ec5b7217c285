// Stand-in for the Play Billing client (stubs/): a purchase (made only by a test-set flow).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase
{
    public @interface PurchaseState
    {
        int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;
    }

    private final String orderId;
    private final String purchaseToken;
    private final String sku;

    Purchase(String orderId, String purchaseToken, String sku)
    {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.sku = sku;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public ArrayList<String> getSkus()
    {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    /**
     * Always PURCHASED and never acknowledged here, unlike Play Billing, which reads both from the
     * purchase.
     */
    public int getPurchaseState()
    {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return false;
    }
}
