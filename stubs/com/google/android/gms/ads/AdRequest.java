// A stand-in for Google Play services' ad request, here so the app's code runs: the ad view
// stand-in fetches nothing, so a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
