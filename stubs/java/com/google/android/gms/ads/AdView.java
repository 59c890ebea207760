/* Stand-in for AdMob's AdView (stubs/): a banner slot. It measures to its AdSize (dp to px) and
 * shows nothing; loadAd contacts no ad server and never pays. Like the real view, the ad size and
 * ad unit id can each be set once and must both be set before loadAd. Not the real SDK. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        if (adSize != null) {
            throw new IllegalStateException("The ad size can only be set once on AdView.");
        }
        adSize = size;
        requestLayout();
    }

    public void setAdUnitId(String id) {
        if (adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        }
        adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(
                resolveSize(adSize.getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec));
    }
}
