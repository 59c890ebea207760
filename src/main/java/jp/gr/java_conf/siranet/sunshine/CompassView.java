/*
 * Abstract base view for compass-style drawings. onLayout caches padding and content size, and
 * onDraw reloads azimuth, pitch and roll from the Storage singleton. Subclasses set centerX,
 * centerY and length through the setters, then draw with the shared paint and path. A subclass
 * onDraw must call super first, or the angle fields are stale.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public abstract class CompassView extends View {

	protected Paint paint = new Paint();
	protected Path path = new Path();
	protected Storage storage;
	protected double azimuth;
	protected double pitch;
	protected double roll;
	protected int paddingLeft;
	protected int paddingTop;
	protected int paddingRight;
	protected int paddingBottom;
	protected int width;
	protected int height;
	protected int contentWidth;
	protected int contentHeight;
	/**
	 * Pixel size of one unit in indicator coordinates; screenX and screenY multiply by it.
	 */
	protected int length;
	protected int centerX;
	protected int centerY;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// init is an empty hook. An override runs from this constructor, before the subclass's own
		// field initializers.
		init(context, attrs, 0);
	}

	protected void drawCenterDot(Canvas canvas, float factor) {
		canvas.drawCircle(centerX, centerY, length * factor, paint);
	}

	/**
	 * Draws four filled triangles, each spanning the center, (±xFactor, 0) and (0, ±yFactor), then
	 * a white dot of radius xFactor/4 units. Afterwards paint is left in FILL style and white.
	 */
	protected void drawIndicator(Canvas canvas, float xFactor, float yFactor) {
		// 上側の右半分
		{
			paint.setStrokeWidth(0f);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(255, 255, 0, 0));
			path.reset();
			path.moveTo(screenX(0), screenY(0));
			path.lineTo(screenX(xFactor), screenY(0));
			path.lineTo(screenX(0), screenY(yFactor));
			path.close();
			canvas.drawPath(path, paint);
		}

		// 下側の右半分
		{
			paint.setColor(Color.argb(255, 255, 255, 255));
			path.reset();
			path.moveTo(screenX(0), screenY(0));
			path.lineTo(screenX(xFactor), screenY(0));
			path.lineTo(screenX(0), screenY(-yFactor));
			path.close();
			canvas.drawPath(path, paint);
		}

		// 左半分（暗い色）
		{
			paint.setColor(Color.argb(255, 192, 0, 0));
			path.reset();
			path.moveTo(screenX(0), screenY(0));
			path.lineTo(screenX(-xFactor), screenY(0));
			path.lineTo(screenX(0), screenY(yFactor));
			path.close();
			canvas.drawPath(path, paint);

			paint.setColor(Color.argb(255, 192, 192, 192));
			path.reset();
			path.moveTo(screenX(0), screenY(0));
			path.lineTo(screenX(-xFactor), screenY(0));
			path.lineTo(screenX(0), screenY(-yFactor));
			path.close();
			canvas.drawPath(path, paint);
		}

		paint.setColor(Color.argb(255, 255, 255, 255));
		drawCenterDot(canvas, xFactor / 4f);
	}

	private float screenX(float canvasX) {
		return centerX + canvasX * length;
	}

	/**
	 * Y is negated so that positive values go up: with centerY 100 and length 50, screenY(0.5) is
	 * 75.
	 */
	private float screenY(float canvasY) {
		return centerY - canvasY * length;
	}

	protected void rotateCanvas(Canvas canvas, float degree) {
		// Past ±π/2 of roll the sign of the rotation flips, which reverses the turn direction.
		if (Math.abs(roll) > Math.PI / 2) { // 仰向け
			canvas.rotate(-degree, centerX, centerY);
		} else {
			canvas.rotate(degree, centerX, centerY);
		}
	}

	protected void init(Context context, AttributeSet attrs, int defStyle) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		storage = Storage.getInstance();
		azimuth = storage.getAzimuth();
		pitch = storage.getPitch();
		roll = storage.getRoll();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		paddingRight = getPaddingRight();
		paddingBottom = getPaddingBottom();

		width = getWidth();
		height = getHeight();

		contentWidth = width - paddingLeft - paddingRight;
		contentHeight = height - paddingTop - paddingBottom;
	}

	protected void setCenterX(int centerX) {
		this.centerX = centerX;
	}

	protected void setCenterY(int centerY) {
		this.centerY = centerY;
	}

	protected void setLength(int length) {
		this.length = length;
	}
}
