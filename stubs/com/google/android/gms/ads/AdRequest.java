// Stand-in for the ad SDK, which is not served here: no ad network, so ads load at once and only log what they would show.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
