// Stand-in for the Play Billing client (stubs/): the connection listener.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
