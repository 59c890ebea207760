/*
 * Overlays markers on top of other content. Each of the first markerCount entries of markers that
 * has a point is drawn as a half-transparent circle in its own colour. Kind 1 is a 20 px circle
 * with its label centred in white, kind 3 a 5 px dot, and kind 4 a 20 px circle without a label;
 * other kinds are skipped. Both fields are set from outside, and markerCount must not exceed
 * markers.length.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class SunView extends View {
    public StreetActivity.Marker[] markers;
    int markerCount;
    public Paint paint;
    float density = AppUtils.getDensityScale(getContext());
    public SunView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs, 0);
    }

    private void drawCenteredText(Canvas canvas, String text, float centerX, float centerY) {
        float textWidth = paint.measureText(text);

        float x = centerX - textWidth / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float y = centerY - (fm.ascent + fm.descent) / 2;

        canvas.drawText(text, x, y, paint);
    }

    protected void initPaint(Context context, AttributeSet attrs, int defStyleAttr) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0);
        paint.setColor(Color.RED);
        // Text is sized at 30 scaled by the density factor.
        paint.setTextSize(density * 30.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(markers == null)
            return;

        for (int i = 0; i < markerCount; i++) {
            if (markers[i].point == null)
                continue;

            switch (markers[i].kind) {
                case 1:
                    paint.setStrokeWidth(0);
                    paint.setColor(markers[i].color);
                    // setColor replaces the alpha as well, so the 128 alpha has to be set after
                    // it.
                    paint.setAlpha(128);
                    canvas.drawCircle(markers[i].point.x, markers[i].point.y, 20, paint);
                    paint.setColor(Color.WHITE);
                    // Alpha goes back to opaque so the label, and the next marker's colour change,
                    // start from full opacity.
                    paint.setAlpha(255);

                    drawCenteredText(canvas, markers[i].label, markers[i].point.x, markers[i].point.y);
                    break;
                case 3:
                    paint.setStrokeWidth(0);
                    paint.setColor(markers[i].color);
                    paint.setAlpha(128);
                    canvas.drawCircle(markers[i].point.x, markers[i].point.y, 5, paint);
                    break;
                case 4:
                    paint.setStrokeWidth(0);
                    paint.setColor(markers[i].color);
                    paint.setAlpha(128);
                    canvas.drawCircle(markers[i].point.x, markers[i].point.y, 20, paint);
                    break;
            }
        }
    }
}
