// Stand-in for the Play Billing client (stubs/): the sku details query's listener.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener
{
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
