/*
 * Draws a polar sun path chart. The centre is the zenith, a circle of radius 0.4 * min(width,
 * height) is the horizon, and azimuth is measured clockwise from the top. A point at altitude a
 * lies (90 - a) / 90 of the radius from the centre. drawDiagram draws the grid and up to three
 * paths, then clears everything outside the horizon with a DST_IN mask bitmap, then draws the
 * horizon ring and all labels unclipped on top. onSizeChanged rebuilds the mask for on-screen
 * drawing, while the activity passes its own mask for export. One Paint is shared by every helper,
 * so each helper sets the colour, width and style it needs before drawing.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Locale;

public class SunPathDiagramView extends View {
    private Paint paint;
    private Bitmap maskBitmap;
    private PorterDuffXfermode dstInXfermode;
    private PorterDuffXfermode srcOverXfermode;

    Astronomy.HorizontalCoords[] todayPath;
    Astronomy.HorizontalCoords[] summerPath;
    Astronomy.HorizontalCoords[] winterPath;

    /**
     * Field initialisers run after View's constructor, so getContext() is already set here.
     */
    float density = densityScale(getContext());
    public SunPathDiagramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    /**
     * Draws one 144-sample day path. A point with altitude 0 lands on the horizon (distance =
     * radius) and one at 30° at 6/9 of the radius. Points below the horizon fall outside the
     * circle, and their y is flipped because canvas y grows downward.
     */
    private void drawSunPath(Canvas canvas, float radius, float centerX, float centerY, Astronomy.HorizontalCoords[] path, int linecolor, int outlineColor) {

        float prev_px;
        float prev_py;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Starting from the last sample (23:50) makes the first segment join the end of the day
        // back to midnight.
        double azimuth = path[143].azimuth;
        double altitude = path[143].altitude;
        prev_px = (float)(Math.sin(azimuth) * radius * (90 - Math.toDegrees(altitude)) / 90);
        prev_py = (float)(Math.cos(azimuth) * radius * (90 - Math.toDegrees(altitude)) / 90);

        for (int i = 0; i < 144; i++) {
            float px;
            float py;
            azimuth = path[i].azimuth;
            altitude = path[i].altitude;
            px = (float)(Math.sin(azimuth) * radius * (90 - Math.toDegrees(altitude)) / 90);
            py = (float)(Math.cos(azimuth) * radius * (90 - Math.toDegrees(altitude)) / 90);
            // A segment is drawn only if at least one end lies inside the horizon circle. Segments
            // fully below the horizon are skipped, and partly-outside segments are trimmed later
            // by the mask.
            if (((prev_px * prev_px) + (prev_py * prev_py) < radius * radius) || ((px * px) + (py * py) < radius * radius)) {
                // A 3 px line in outlineColor is drawn first, then a 1 px line in linecolor over
                // it, giving an outlined stroke.
                paint.setColor(outlineColor);
                paint.setStrokeWidth(3);
                canvas.drawLine(centerX + prev_px, centerY - prev_py, centerX + px, centerY - py, paint);
                paint.setColor(linecolor);
                paint.setStrokeWidth(1);
                canvas.drawLine(centerX + prev_px, centerY - prev_py, centerX + px, centerY - py, paint);
            }
            prev_px = px;
            prev_py = py;
        }

        // Every sixth sample is a full hour; a dot of radius 5 then 4 is drawn only when the sun
        // is above the horizon.
        for (int i = 0; i < 24; i++) {
            float px;
            float py;
            azimuth = path[i * 6].azimuth;
            altitude = path[i * 6].altitude;
            px = (float)(Math.sin(azimuth) * radius * (90 - Math.toDegrees(altitude)) / 90);
            py = (float)(Math.cos(azimuth) * radius * (90 - Math.toDegrees(altitude)) / 90);

            if (altitude > 0.0) {
                paint.setColor(outlineColor);
                canvas.drawCircle(centerX + px, centerY - py, 5, paint);
                paint.setColor(linecolor);
                canvas.drawCircle(centerX + px, centerY - py, 4, paint);
            }
        }
    }

    /**
     * Writes the hour number next to each above-horizon hour point of a path.
     */
    private void drawHourLabels(Canvas canvas, float radius, float centerX, float centerY, Astronomy.HorizontalCoords[] path, int linecolor, int outlineColor) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        double azimuth = path[138].azimuth;
        double altitude = path[138].altitude;

        for (int i = 0; i < 24; i++) {
            // Neighbouring hours wrap around: for i = 0, index0 is 23, and for i = 23, index1 is
            // 0.
            int index0 = (i + 23) % 24;
            int index1 = (i + 1) % 24;

            float px0, py0;
            float px, py;
            float px1, py1;

            azimuth = path[i * 6].azimuth;
            altitude = path[i * 6].altitude;
            px = (float)(Math.sin(azimuth) * radius * (90 - Math.toDegrees(altitude)) / 90);
            py = (float)(Math.cos(azimuth) * radius * (90 - Math.toDegrees(altitude)) / 90);

            Astronomy.HorizontalCoords pos0 = path[index0 * 6];
            double azimuth0 = pos0.azimuth;
            double altitude0 = pos0.altitude;
            px0 = (float)(Math.sin(azimuth0) * radius * (90 - Math.toDegrees(altitude0)) / 90);
            py0 = (float)(Math.cos(azimuth0) * radius * (90 - Math.toDegrees(altitude0)) / 90);

            Astronomy.HorizontalCoords pos1 = path[index1 * 6];
            double azimuth1 = pos1.azimuth;
            double altitude1 = pos1.altitude;
            px1 = (float)(Math.sin(azimuth1) * radius * (90 - Math.toDegrees(altitude1)) / 90);
            py1 = (float)(Math.cos(azimuth1) * radius * (90 - Math.toDegrees(altitude1)) / 90);

            // Push the label away from the midpoint of the neighbouring hour marks.
            float dx, dy, d;
            float center_px = (px0 + px1) / 2;
            float center_py = (py0 + py1) / 2;

            dx = center_px - px;
            dy = center_py - py;
            d = (float) Math.sqrt((dx * dx) + (dy * dy));

            // Only hours with the sun above the horizon are labelled. The label is offset by 6% of
            // the radius along the direction from the hour point toward its neighbours' midpoint;
            // with a radius of 300 that is 18 px.
            if (path[i * 6].altitude > 0.0) {
                paint.setColor(outlineColor);
                paint.setStrokeWidth(2);
                drawCenteredText(canvas, String.format(Locale.US, "%d", i),
                        centerX + px + (dx / d) * radius * 0.06f, centerY - py - (dy / d) * radius * 0.06f);
                paint.setColor(linecolor);
                paint.setStrokeWidth(1);
                drawCenteredText(canvas, String.format(Locale.US, "%d", i),
                        centerX + px + (dx / d) * radius * 0.06f, centerY - py - (dy / d) * radius * 0.06f);
            }
        }
    }

    private void drawDegreeLabel(Canvas canvas, String text, float centerX, float centerY) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Starts the label 5 px right of the point, with its descent resting on the point's y so
        // the text sits just above the ring line.
        float x = centerX + 5;
        float y =  centerY - fm.descent;

        canvas.drawText(text, x, y, paint);
    }

    private void drawCenteredText(Canvas canvas, String text, float centerX, float centerY) {
        float textWidth = paint.measureText(text);

        float x = centerX - textWidth / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent + descent shifts the baseline until
        // the text's box is vertically centred on centerY.
        float y = centerY - (fm.ascent + fm.descent) / 2;

        canvas.drawText(text, x, y, paint);
    }

    public static float densityScale(Context viewContext)
    {
        Resources resource = viewContext.getResources();
        DisplayMetrics metrics = resource.getDisplayMetrics();
        float scaledDensity = metrics.densityDpi;
        // Scales relative to 300 dpi; a 420 dpi screen gives 1.4.
        scaledDensity /= 300;
        return scaledDensity;
    }

    private void initPaints(AttributeSet attrs, int defStyleAttr) {
        // A hardware layer gives the view its own buffer, so the DST_IN mask clears pixels only in
        // this view and not in what lies behind it.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(AppUtils.getColor(getContext(), R.color.sunPathGray));
        dstInXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        srcOverXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
        paint.setTextSize(density * 20);
    }

    public void drawDiagram(Canvas canvas, float width, float height, int color, Bitmap maskBitmap) {

        // For example, a 1080x1500 view gives radius 432 centred at (540, 750).
        float radius = (float)(Math.min(width, height) * 0.4);
        float centerX = width / 2;
        float centerY = height / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(2);
        canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);
        canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, paint);
        // Spokes every 10° of azimuth run from radius / 9 (altitude 80°) out to the horizon, with
        // every third spoke (each 30°) drawn bold.
        for (int i = 0; i < 360; i += 10) {
            if (i % 30 == 0)
                paint.setStrokeWidth(2);
            else
                paint.setStrokeWidth(1);
            double angle = Math.toRadians(i);
            float px = (float)Math.sin(angle) * radius;
            float py = (float)Math.cos(angle) * radius;
            canvas.drawLine(centerX + (px / 9), centerY + (py / 9), centerX + px, centerY + py, paint);
        }
        // Ring i marks altitude 90 - 10 * i; rings 3 and 6, at 60° and 30°, are bold.
        for (int i = 1; i <= 8; i++) {
            if (i % 3 == 0)
                paint.setStrokeWidth(2);
            else
                paint.setStrokeWidth(1);
            canvas.drawCircle(centerX, centerY, radius * i / 9, paint);
        }

        if(todayPath != null)
            drawSunPath(canvas, radius, centerX, centerY, todayPath, AppUtils.getColor(getContext(), R.color.sunPathColor), color);
        if(summerPath != null)
            drawSunPath(canvas, radius, centerX, centerY, summerPath, AppUtils.getColor(getContext(), R.color.summerSunPathColor), color);
        if(winterPath != null)
            drawSunPath(canvas, radius, centerX, centerY, winterPath, AppUtils.getColor(getContext(), R.color.winterSunPathColor), color);

        // DST_IN keeps existing pixels only where the mask is opaque, erasing the grid and paths
        // outside the horizon circle. The mask must cover the canvas from (0, 0). Resetting to
        // SRC_OVER restores normal drawing for everything after.
        paint.setXfermode(dstInXfermode);
        canvas.drawBitmap(maskBitmap, 0, 0, paint);
        paint.setXfermode(srcOverXfermode);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(2);
        // The horizon ring is drawn after masking, so its 2 px stroke is not cut in half.
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);
        drawCenteredText(canvas, getResources().getString(R.string.direction_north),
                centerX, centerY - radius * 1.1f);
        drawCenteredText(canvas, getResources().getString(R.string.direction_south),
                centerX, centerY + radius * 1.1f);
        drawCenteredText(canvas, getResources().getString(R.string.direction_west),
                centerX - radius * 1.1f, centerY);
        drawCenteredText(canvas, getResources().getString(R.string.direction_east),
                centerX + radius * 1.1f, centerY);

        // Azimuth labels every 30°, skipping 0, 90, 180 and 270, where the compass letters already
        // stand.
        for (int i = 0; i < 360; i += 30) {
            if (i % 90 == 0)
                continue;

            double angle = Math.toRadians(i);
            float px = (float)Math.sin(angle) * (radius * 1.1f);
            float py = (float)Math.cos(angle) * (radius * 1.1f);
            drawCenteredText(canvas, String.format(Locale.US, "%d", i),
                    centerX + px, centerY - py);
        }

        // An altitude of 30° lies (90 - 30) / 90 = 6/9 of the radius from the centre, and 60° lies
        // at 3/9; both labels go on the upward spoke.
        drawDegreeLabel(canvas, "30°",
                centerX, centerY - radius * 6 / 9);
        drawDegreeLabel(canvas, "60°",
                centerX, centerY - radius * 3 / 9);

        // Hour labels come after the mask so they are never clipped. Paths are drawn as today,
        // summer, winter, so later paths overlap earlier ones.
        if(todayPath != null)
            drawHourLabels(canvas, radius, centerX, centerY, todayPath, AppUtils.getColor(getContext(), R.color.sunPathColor), color);
        if(summerPath != null)
            drawHourLabels(canvas, radius, centerX, centerY, summerPath, AppUtils.getColor(getContext(), R.color.summerSunPathColor), color);
        if(winterPath != null)
            drawHourLabels(canvas, radius, centerX, centerY, winterPath, AppUtils.getColor(getContext(), R.color.winterSunPathColor), color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawDiagram(canvas, getWidth(), getHeight(), AppUtils.getColor(getContext(), R.color.sunPathGray), maskBitmap);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Paint maskPaint = new Paint();
        maskPaint.setColor(Color.RED);
        maskPaint.setStyle(Paint.Style.FILL);

        // The mask is rebuilt at every size change, using the same 0.4 * min(w, h) radius as
        // drawDiagram, so onDraw always gets a mask matching the view.
        maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskBitmap);

        float radius = (float)(Math.min(w, h) * 0.4);
        canvas.drawCircle(w / 2, h / 2, radius, maskPaint);
    }
}
