// Stand-in for the Google Mobile Ads SDK (stubs/): MobileAds.initialize's listener.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
