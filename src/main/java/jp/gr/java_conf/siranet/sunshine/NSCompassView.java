/*
 * A compass view that draws a two-layer center dot and an indicator turned by the current bearing,
 * on top of the CompassView base drawing. setBearing only stores the angle. A main-looper runnable
 * redraws every 300 ms while the view is visible and its window has focus, so a new bearing
 * appears at the next tick. onVisibilityChanged and onWindowFocusChanged start and stop that loop,
 * and the animating flag keeps at most one loop running.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class NSCompassView extends CompassView {
    float bearing;

    public NSCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);

        this.bearing = 0;
        this.animating = false;
    }

    public float getBearing() {
        return bearing;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by both start and stop and by the runnable. It lives only on the main thread, because
     * every access happens in main-thread callbacks.
     */
    private boolean animating;

    /**
     * The flag check keeps a second call from posting another runnable, which would run two
     * refresh loops at once.
     */
    public void startRefreshing() {
        if (!this.animating) {
            this.animating = true;
            handler.post(refreshRunnable);
        }
    }

    /**
     * Removes any pending tick. The runnable also checks animating, so a tick already running does
     * not repost itself.
     */
    public void stopRefreshing() {
        if (this.animating) {
            this.animating = false;
            handler.removeCallbacks(refreshRunnable);
        }
    }

    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (animating) {
                handler.postDelayed(this, 300);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The center and length come from the padded content area. length is half the shorter
        // side; for example, 200×160 gives 80.
        int centerX = this.paddingLeft + this.contentWidth / 2;
        int centerY = this.paddingTop + this.contentHeight / 2;
        int length = (this.contentWidth > this.contentHeight ?
                this.contentHeight :
                this.contentWidth
        ) / 2;

        setCenterX(centerX);
        setCenterY(centerY);
        setLength(length);

        // length / 14 is integer division before it becomes a float: 80 gives 5.0.
        float strokeWidth = length / 14;
        this.paint.setStrokeWidth(strokeWidth);

        this.paint.setAntiAlias(true);

        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.argb(0x80, 0x60, 0x60, 0x60));
        // rate is the dot's scale less one stroke width. For length 80 and stroke 5, rate =
        // 0.9375.
        float rate = 1 - strokeWidth/length;
        drawCenterDot(canvas, rate);

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));
        drawCenterDot(canvas, rate);

        // The canvas is saved and restored so the bearing rotation applies only to the indicator.
        canvas.save();
        rotateCanvas(canvas, bearing);
        drawIndicator(canvas, 0.20f, 0.75f);
        canvas.restore();
    }

    /**
     * Paired with onWindowFocusChanged. Either one can stop the loop, and either can start it
     * again.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            // 表示されたときの処理
            startRefreshing();
        } else {
            // 非表示になったときの処理
            stopRefreshing();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // フォアグランドになったときの処理
            startRefreshing();
        } else {
            // バックグラウンドになったときの処理
            stopRefreshing();
        }
    }

    // コンパスの向きをセットする
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }
}
