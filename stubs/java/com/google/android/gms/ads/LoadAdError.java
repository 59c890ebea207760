/* Stand-in for AdMob's LoadAdError (stubs/): an AdError from loading an ad. Not the real SDK. */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
