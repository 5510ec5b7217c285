// Stand-in for the Play Billing client (stubs/): receives the end of a purchase flow
// (purchases is null unless the result is OK).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
