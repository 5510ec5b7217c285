// Stand-in for the Play Billing client (stubs/): the acknowledge request's listener.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
