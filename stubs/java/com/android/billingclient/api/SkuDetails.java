// Stand-in for the Play Billing client (stubs/): a product of the store. PurchaseDialog calls the
// shrunk names c() (the sku id) and b() (the price string).
package com.android.billingclient.api;

public class SkuDetails
{
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price)
    {
        this.sku = sku;
        this.price = price;
    }

    public String getSku()
    {
        return sku;
    }

    public String c()
    {
        return sku;
    }

    public String b()
    {
        return price;
    }
}
