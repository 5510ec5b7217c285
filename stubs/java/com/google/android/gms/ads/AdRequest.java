// Stand-in for the Google Mobile Ads SDK (stubs/): an ad request (no targeting is used).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
