/*
 * The same AdmobNativeAd flow, non-rewarded with config index -400, with the banner size set
 * before any load builds the view.
 */
package app.ads.admob;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

/**
 * AdmobNativeAd in the 320x50 banner slot.
 */
public class AdmobNativeBanner extends AdmobNativeAd {
    public AdmobNativeBanner(String placementName, ViewGroup container, int stringId) {
        super(false, -400, placementName, container, stringId);
        size = AdSize.BANNER;
    }
}
