/*
 * A TouchCounterLayout that measures itself to the adaptive banner size returned by
 * AppUtils.getAdSize instead of the size the parent offers, so the ad container is one banner in
 * size.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.ads.AdSize;

public class CustomAdaptiveRelativeLayout extends TouchCounterLayout {
    public CustomAdaptiveRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size the layout to the adaptive banner size
        AdSize adSize = AppUtils.getAdSize(context);
        // The AdSize dimensions are in dp and are converted to pixels before use.
        int measuredWidth = (int) AppUtils.dpToPx(adSize.getWidth(), context);
        int measuredHeight = (int) AppUtils.dpToPx(adSize.getHeight(), context);

        setMeasuredDimension(measuredWidth, measuredHeight);

        int widthSpec = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpec = MeasureSpec.getMode(heightMeasureSpec);

        // The parent's measure modes are kept but their sizes are replaced, so super.onMeasure
        // measures the children inside the banner box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, widthSpec),
                MeasureSpec.makeMeasureSpec(measuredHeight, heightSpec));
    }
}
