/*
 * Draws a blue marker, made of a small cross, a ring and a chevron, rotated by a bearing in
 * degrees. A handler loop keeps redrawing it every 50 ms. Visibility and window-focus changes
 * start and stop that loop through startDraw and stopDraw. setBearing only stores the angle, and
 * the running loop shows it on the next frame.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ArrowView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());

    float bearing;
    protected Paint paint = new Paint();

    protected int centerX;
    protected int centerY;
    protected int radius;
    private boolean animating;

    /**
     * Reposts itself only while animating is true, so clearing the flag ends the loop even if a
     * pass was already running.
     */
    final Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (animating) {
                handler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Maps unit coordinates to pixels around the center; y is negated because screen y grows
     * downward, so positive y points up.
     */
    private float toScreenX(float x) {
        return centerX + x * radius;
    }

    private float toScreenY(float y) {
        return centerY - y * radius;
    }

    protected void drawRing(Canvas canvas, float r) {
        canvas.drawCircle(centerX, centerY, r * radius, paint);
    }

    protected void drawLine(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(toScreenX(x1), toScreenY(y1), toScreenX(x2), toScreenY(y2), paint);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        bearing = 0.0f;
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public float getBearing() {
        return this.bearing;
    }

    protected void rotateCanvas(Canvas canvas, float bearing) {
        canvas.rotate(bearing, centerX, centerY);
    }

    public void startDraw() {
        Log.d("check", "Arrow:startDraw");
        // The guard keeps a second call from posting another copy of redrawTask, which would
        // double the redraw rate.
        if (!animating) {
            animating = true;
            handler.post(redrawTask);
        }
    }

    public void stopDraw() {
        Log.d("check", "Arrow:stopDraw");
        if (animating) {
            animating = false;
            handler.removeCallbacks(redrawTask);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // radius is the shorter content side. With 400x300 content, radius is 300, the ring is 75
        // px in radius, and the chevron tip sits 120 px above center.
        radius = (contentWidth > contentHeight) ? contentHeight : contentWidth;

        centerX = paddingLeft + contentWidth / 2;
        centerY = paddingTop + contentHeight / 2;

        canvas.save();
        // Canvas.rotate turns clockwise, in degrees, about the center. The surrounding save and
        // restore keep the rotation from affecting later drawing.
        rotateCanvas(canvas, bearing);

        paint.setStrokeWidth(3.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(128, 0, 0, 255));

        drawLine(canvas, -0.05f, 0.0f, 0.05f, 0.0f);
        drawLine(canvas, 0.0f, -0.05f, 0.0f, 0.05f);
        drawRing(canvas, 0.25f);
        drawLine(canvas, 0.0f, 0.4f, 0.25f, 0.25f);
        drawLine(canvas, 0.0f, 0.4f, -0.25f, 0.25f);

        canvas.restore();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Log.d("check", "Arrow:onVisibilityChanged");
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            startDraw();
        } else {
            stopDraw();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        Log.d("check", "Arrow:onWindowFocusChanged");
        super.onWindowFocusChanged(focused);
        if (focused) {
            startDraw();
        } else {
            stopDraw();
        }
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }
}
