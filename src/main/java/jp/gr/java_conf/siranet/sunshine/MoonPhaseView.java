/*
 * Draws a moon disk whose lit part follows the angle given through setBeta. A dark circle is
 * painted first, and the lit region is then filled in white on top of it. The lit region is built
 * from a half disk and a half ellipse whose half-width is r·cos(beta).
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MoonPhaseView extends View {

    private Paint paint;
    private Path path;
    private RectF arcRect;
    /**
     * Phase angle in radians, expected in [0, 2π). Values in [0, π) light the right side and the
     * rest light the left side.
     */
    private double beta;

    public MoonPhaseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public MoonPhaseView(Context context) {
        super(context);

        init(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.paint = new Paint();
        this.paint.setStrokeWidth(0.0f);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(Color.WHITE);

        this.arcRect = new RectF();
        this.path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();
        float wh = w > h ? h : w;
        // The radius is 30% of the shorter side. For example, 100×80 gives r = 24.
        float r = wh * 0.6f / 2.0f;

        // tama is the terminator's half-width. beta = 0 gives r, a crescent of zero width (dark
        // disk). beta = π gives -r, and the ellipse fills the whole opposite half, making a full
        // disk.
        double tama = r * Math.cos(this.beta);

        float centerX = w / 2;
        float centerY = h / 2;

        this.paint.setColor(Color.argb(0xFF, 0x20, 0x20, 0x20));
        canvas.drawCircle(centerX, centerY, r, this.paint);

        this.paint.setColor(Color.WHITE);

        // With the default winding fill, two contours drawn in opposite directions cancel where
        // they overlap, which leaves a crescent. Two contours in the same direction combine into a
        // gibbous shape.
        if ((0 <= this.beta) && (this.beta < Math.PI)) {
            this.path.reset();
            this.arcRect.set(centerX - r, centerY - r, centerX + r, centerY + r);
            this.path.addArc(this.arcRect, -90, 180);
            // tama >= 0 means beta < π/2. The half ellipse is traced against the right half disk,
            // so it is cut away and a right-hand crescent remains.
            if (tama >= 0) {
                this.arcRect.set((float) (centerX - tama), centerY - r, (float) (centerX + tama), centerY + r);
                this.path.addArc(this.arcRect, 90, -180);
            } else {
                // Here π/2 < beta < π. The left half of the ellipse is traced in the same
                // direction as the right half disk and adds to it, giving a gibbous moon.
                this.arcRect.set((float) (centerX + tama), centerY - r, (float) (centerX - tama), centerY + r);
                this.path.addArc(this.arcRect, 90, 180);
            }
        } else {
            // Mirror of the branch above: the left half disk, with an ellipse half that either
            // cuts it (beta ≥ 3π/2) or adds to it (π ≤ beta < 3π/2).
            this.path.reset();
            this.arcRect.set(centerX - r, centerY - r, centerX + r, centerY + r);
            this.path.addArc(this.arcRect, 90, 180);
            if (tama >= 0) {
                this.arcRect.set((float) (centerX - tama), centerY - r, (float) (centerX + tama), centerY + r);
                this.path.addArc(this.arcRect, -90, -180);
            } else {
                this.arcRect.set((float) (centerX + tama), centerY - r, (float) (centerX - tama), centerY + r);
                this.path.addArc(this.arcRect, -90, 180);
            }
        }
        canvas.drawPath(this.path, this.paint);
    }

    public void setBeta(double beta) {
        this.beta = beta;
    }
}
