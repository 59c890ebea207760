/* Stand-in for Unity Ads' BannerErrorInfo (stubs/): why a banner failed to load. The stand-in
 * banner never fails, so none is made. Not the real SDK. */
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final String errorMessage;

    BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
