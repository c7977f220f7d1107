/*
 * Stand-in for the Google Mobile Ads SDK (not served at a version with this API): only the members the
 * app calls. An ad request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
