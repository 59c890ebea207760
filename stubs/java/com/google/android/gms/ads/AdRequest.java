/* Stand-in for AdMob's AdRequest (stubs/): an empty ad request and its Builder. Not the real SDK. */
package com.google.android.gms.ads;

public class AdRequest {
    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
