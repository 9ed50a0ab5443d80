// Stand-in for Google Mobile Ads (not served here): the ad request, built once and handed to ad loads.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
