/*
 * Draws an Android sky overlay that marks where the sun or the moon stands and will stand, as seen
 * through the device's azimuth, pitch and roll read from Storage. Work alternates between two
 * threads: onDraw paints the markers, horizon and cardinal-point positions that calcTask last
 * produced, then sets calculating and posts calcTask to a private HandlerThread, which recomputes
 * them and clears the flag. calcTask fills a reused pool of Marker objects in one of two ways.
 * With the sun shown, it adds half-hour samples for up to three days plus horizon crossings found
 * by bisection. Otherwise it adds moon samples spanning 24 hours around the chosen time plus a
 * phase-shaded current moon. Positions are kept in unit coordinates that toScreenX and toScreenY
 * turn into pixels using the scale set in onLayout.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;

public class SkyView extends View {

	/**
	 * Horizontal direction of the device's view, filled by Astronomy.orientationToHorizontal in
	 * calcTask; its azimuth places the two horizon points and its altitude sets the height of the
	 * horizon ellipse in onDraw.
	 */
	Astronomy.HorizontalCoords horizon;
	private Paint paint;
	private RectF oval;
	private Path path;
	/**
	 * Half-hour sun samples for one day, 49 entries so that index 48 closes the last interval;
	 * sunriseBound, sunsetBound and sunSearch are the bracket ends and midpoint reused by the
	 * bisection in addSunRoot.
	 */
	private Sun[] sunSamples;
	private Sun sunriseBound, sunsetBound, sunSearch, sunPoint;
	/**
	 * Moon counterparts: 49 samples across 24 hours, rootLow/rootHigh/rootMid for addMoonRoot,
	 * moonPoint for the current position and towardSunPoint/awayFromSunPoint to orient the phase
	 * drawing.
	 */
	private MoonPosition[] moonSamples;
	private MoonPosition rootLow, rootHigh, rootMid, moonPoint, towardSunPoint, awayFromSunPoint;
	/**
	 * Fixed pool written by calcTask and read by onDraw; only the first markerCount entries are
	 * valid, and the count is reset to zero at the start of each calculation.
	 */
	private Marker[] markers;
	int markerCount;
	/**
	 * Multiplier from onLayout that makes one unit of projected coordinate span 100 mm on screen.
	 */
	private float scale;
	private Storage storage;
	private CelestialObjects sky;
	float density = AppUtils.getDensityScale(getContext());
	protected int paddingLeft;
	protected int paddingTop;
	protected int paddingRight;
	protected int paddingBottom;
	protected int usableWidth;
	protected int usableHeight;
	protected int width;
	protected int height;
	/**
	 * Rotation in degrees applied to cardinal-point labels; calcTask changes it only when roll or
	 * pitch passes ±30°, so inside that range it keeps its last value, 0 at start.
	 */
	private double orientation;
	/**
	 * True from the moment onDraw posts calcTask until calcTask finishes; volatile so the UI
	 * thread sees the worker's reset, and onDraw skips drawing while it is set so it does not read
	 * markers that calcTask is rewriting.
	 */
	private volatile boolean calculating = false;
	private HandlerThread calcThread;
	private Handler calcHandler;

	/**
	 * Runs on calcThread: derives label orientation, view direction and horizon points from the
	 * stored sensor angles, then rebuilds the marker list for the sun or for the moon depending on
	 * storage.getShowSun().
	 */
	final Runnable calcTask = new Runnable() {
		public void run() {
			double azimuth = storage.getAzimuth();
			double pitch = storage.getPitch();
			double roll = storage.getRoll();

			// Thresholds are in radians and later checks override earlier ones: with roll 45° and
			// pitch 40° the result is 180, not 270.
			if (Math.toRadians(30) <= roll && roll <= Math.toRadians(150)) {
				orientation = 270;
			}
			if (Math.toRadians(-150) <= roll && roll <= Math.toRadians(-30)) {
				orientation = 90;
			}
			if (pitch >= Math.toRadians(30)) {
				orientation = 180;
			}
			if (pitch <= Math.toRadians(-30)) {
				orientation = 0;
			}

			Astronomy.orientationToHorizontal(horizon, azimuth, pitch, roll);

			// The two horizon points lie 90° to either side of the view azimuth at zero altitude;
			// onDraw uses horizonA's projected position to tilt the horizon arc.
			sky.horizonA.setAzimuth(horizon.azimuth + Math.PI / 2);
			sky.horizonA.setAltitude(0.0);
			sky.horizonB.setAzimuth(horizon.azimuth - Math.PI / 2);
			sky.horizonB.setAltitude(0.0);

			double longitude = storage.getLongitude();
			double latitude = storage.getLatitude();

			sky.horizonA.projectHorizon(azimuth, pitch, roll);
			sky.horizonB.projectHorizon(azimuth, pitch, roll);
			for (CelestialObjects.SkyPoint point : sky.cardinalPoints) {
				point.projectHorizon(azimuth, pitch, roll);
			}

			// Markers are rebuilt from index zero on every pass; the helpers below append and
			// advance markerCount.
			markerCount = 0;
			Date startTime = new Date();
			if (storage.getShowSun()) {
				// South of the equator (latitude below zero) the stored winter and summer dates
				// swap, so the winter-coloured track uses the stored summer date and vice versa.
				if (storage.getEnableWinter()) {
					startTime = latitude >= 0.0 ? storage.getWinterCalendar() : storage.getSummerCalendar();
					addDaySamples(startTime, latitude, longitude, azimuth, pitch, roll, AppUtils.getColor(getContext(), R.color.winter), getResources().getString(R.string.day_winter_short));
				}
				startTime = new Date();
				if (storage.getDateTime()) {
					startTime = storage.getCalendar();
					addDaySamples(startTime, latitude, longitude, azimuth, pitch, roll, AppUtils.getColor(getContext(), R.color.auto), getResources().getString(R.string.now));
				} else {
					addDaySamples(startTime, latitude, longitude, azimuth, pitch, roll, AppUtils.getColor(getContext(), R.color.auto), getResources().getString(R.string.today_short));
				}
				if (storage.getEnableSummer()) {
					startTime = latitude >= 0.0 ? storage.getSummerCalendar() : storage.getWinterCalendar();
					addDaySamples(startTime, latitude, longitude, azimuth, pitch, roll, AppUtils.getColor(getContext(), R.color.summer), getResources().getString(R.string.day_summer_short));
				}
				// The current-position marker uses the chosen instant itself, whereas the sample
				// track covers the whole calendar day containing it.
				if (storage.getDateTime()) {
					startTime = storage.getCalendar();
				} else {
					startTime = new Date();
				}
				// Each body is positioned in the same four steps: compute for the date, update,
				// convert from equatorial coordinates for the observer's longitude and latitude,
				// then project for the device angles; screen coordinates and aboveHorizon are read
				// only after projectHorizon.
				sunPoint.computeSunPosition(startTime);
				sunPoint.updatePosition(startTime);
				sunPoint.setFromEquatorial(longitude, latitude, startTime);
				sunPoint.projectHorizon(azimuth, pitch, roll);
				// Type 4 is the large current-position marker; onDraw decides at draw time whether
				// to paint it as the sun or as a moon with a phase.
				if (sunPoint.aboveHorizon) {
					if (storage.getDateTime()) {
						markers[markerCount].setBasic(4, getResources().getString(R.string.now_short), sunPoint.screenX, sunPoint.screenY, AppUtils.getColor(getContext(), R.color.auto_dark));
					} else {
						markers[markerCount].setBasic(4, getResources().getString(R.string.today), sunPoint.screenX, sunPoint.screenY, AppUtils.getColor(getContext(), R.color.auto_dark));
					}

					markerCount++;
				}
			} else {
				startTime = new Date();
				if (storage.getDateTime()) {
					startTime = storage.getCalendar();
					addMoonSamples(startTime, latitude, longitude, azimuth, pitch, roll, AppUtils.getColor(getContext(), R.color.sun), getResources().getString(R.string.now), getResources().getString(R.string.tomorrow_short), getResources().getString(R.string.yesterday_short));
				} else {
					addMoonSamples(startTime, latitude, longitude, azimuth, pitch, roll, AppUtils.getColor(getContext(), R.color.sun), getResources().getString(R.string.today_short), getResources().getString(R.string.next_bd), getResources().getString(R.string.previous_bd));
				}

				startTime = new Date();
				if (storage.getDateTime()) {
					startTime = storage.getCalendar();
				}
				// The sun at the same instant is needed only for the phase: its longitudeRad gives
				// the moon–sun angle and it is passed to the toward/away-from-sun computations.
				sunPoint.computeSunPosition(startTime);
				moonPoint.computeMoonPosition(startTime);
				moonPoint.updatePosition(startTime);
				moonPoint.setFromEquatorial(longitude, latitude, startTime);
				moonPoint.projectHorizon(azimuth, pitch, roll);
				// These two points are positioned from moonPoint and sunPoint and, once projected,
				// give the on-screen direction used to rotate the phase drawing.
				towardSunPoint.computeMoonPosition(startTime);
				towardSunPoint.computeTowardSun(startTime, moonPoint, sunPoint);
				towardSunPoint.setFromEquatorial(longitude, latitude, startTime);
				towardSunPoint.projectHorizon(azimuth, pitch, roll);
				awayFromSunPoint.computeMoonPosition(startTime);
				awayFromSunPoint.computeAwayFromSun(startTime, moonPoint, sunPoint);
				awayFromSunPoint.setFromEquatorial(longitude, latitude, startTime);
				awayFromSunPoint.projectHorizon(azimuth, pitch, roll);

				if (moonPoint.aboveHorizon) {
					double rotation;
					// rotation is the on-screen direction of the moon relative to towardSunPoint, or
					// to awayFromSunPoint when that is below the horizon. Screen y grows downward.
					if (towardSunPoint.aboveHorizon) {
						// atan2 on canvas coordinates (y down) has the same sense as
						// Canvas.rotate, so after rotating by this angle the phase path's +x side
						// points toward towardSunPoint.
						rotation = Math.atan2(
								toScreenY(towardSunPoint.screenY) - toScreenY(moonPoint.screenY),
								toScreenX(towardSunPoint.screenX) - toScreenX(moonPoint.screenX));
					} else {
						rotation = Math.atan2(
								toScreenY(moonPoint.screenY) - toScreenY(awayFromSunPoint.screenY),
								toScreenX(moonPoint.screenX) - toScreenX(awayFromSunPoint.screenX));
					}
					// Difference of the moon's and sun's longitudeRad in radians; setWithArc folds
					// it into [0, 2π), e.g. -0.5 becomes about 5.78, and onDraw picks crescent or
					// gibbous from it.
					double arcAngle = moonPoint.longitudeRad - sunPoint.longitudeRad;

					if (storage.getDateTime()) {
						markers[markerCount].setWithArc(4, getResources().getString(R.string.now_short), moonPoint.screenX, moonPoint.screenY, AppUtils.getColor(getContext(), R.color.moon), rotation, arcAngle);
					} else {
						markers[markerCount].setWithArc(4, getResources().getString(R.string.today), moonPoint.screenX, moonPoint.screenY, AppUtils.getColor(getContext(), R.color.moon), rotation, arcAngle);
					}
					markerCount++;
				}
			}
			calculating = false;
		}

	};

	public SkyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	private void refresh() {

	}

	/**
	 * Samples the moon every half hour from 12 hours before to 12 hours after the start of the
	 * given hour, adds a labelled type-1 marker for each sample that is up and visible, then
	 * bisects each altitude sign change between neighbours; labels carry prvMark or nextMark for
	 * times on the previous or next day.
	 */
	private void addMoonSamples(Date day, double latitude, double longitude, double azimuth, double pitch, double roll, int color, String todayMark, String nextMark, String prvMark) {

		// Reading the fields in the stored time zone puts the half-hour grid on local clock time;
		// these fields fix the day that set() rebuilds in the loop.
		Calendar localTime = Calendar.getInstance(storage.getTimeZone());   // daylight saving time
		localTime.setTime(day);
		int uyear = localTime.get(Calendar.YEAR);
		int umonth = localTime.get(Calendar.MONTH);
		int uday = localTime.get(Calendar.DAY_OF_MONTH);
		int uhour = localTime.get(Calendar.HOUR_OF_DAY);
		// Start index in half hours from local midnight: for 05:xx it is 10 − 24 = −14, so k=0
		// gives u2 = 34, 17:00 the previous day, and k=48 gives u = 34, 17:00 the same day.
		int ustart = uhour * 2 - 24;

		// half-hour samples from 12 hours before to 12 hours after the given hour
		for (int k = 0; k <= 48; k++) {
			int u = ustart + k;
			int u2 = u;
			// u2 folds u into 0..47 for the clock time, while u itself still tells whether to step
			// the date back or forward after set().
			if (u2 < 0) u2 += 48;
			if (u2 >= 48) u2 -= 48;
			int uh = u2 / 2;
			int um = u2 % 2 == 0 ? 0 : 30;
			localTime.set(uyear, umonth, uday, uh, um, 0);
			// set() rebuilds the original date with the folded hour, so the day shift has to
			// follow it for samples outside that day.
			if (u < 0) {
				localTime.add(Calendar.DATE, -1);
			} else if (u >= 48) {
				localTime.add(Calendar.DATE, 1);
			}
			Date sampleTime = new Date();
			sampleTime.setTime(localTime.getTimeInMillis());
			// Stored as a bracket end for the crossing search below.
			moonSamples[k].date = (Date) sampleTime.clone();
			moonSamples[k].computeMoonPosition(sampleTime);
			moonSamples[k].updatePosition(sampleTime);
			moonSamples[k].setFromEquatorial(longitude, latitude, sampleTime);
			moonSamples[k].projectHorizon(azimuth, pitch, roll);
			// The 49th sample (k = 48) only closes the last interval for the crossing search and
			// gets no marker of its own.
			if (k < 48) {
				if (moonSamples[k].aboveHorizon && moonSamples[k].altitude >= 0.0) {
					markers[markerCount].setBasic(1, String.format(u2 % 2 == 0 ? "%s%d:00" : "%s%d:30", u < 0 ? prvMark : u >= 48 ? nextMark : todayMark, uh), moonSamples[k].screenX, moonSamples[k].screenY, color);

					markerCount++;

				}
			}
		}
		for (int k = 0; k < 48; k++) {
			// A negative product means the altitude changed sign between neighbouring samples, so
			// the moon rose or set in that half hour; an exact zero at a sample does not count as
			// a crossing.
			if (moonSamples[k].altitude * moonSamples[k + 1].altitude < 0.0) {
				// The current free slot is handed over before the search; addMoonRoot fills it and
				// advances markerCount only when the crossing point is visible, otherwise the slot
				// stays free.
				addMoonRoot(moonSamples[k].date, moonSamples[k + 1].date, latitude, longitude, azimuth, pitch, roll, markers[markerCount], color);
			}
		}
	}

	/**
	 * Bisects an interval whose ends have altitudes of opposite sign, keeping that rule by
	 * replacing whichever end shares the midpoint's sign; ten halvings narrow 1,800,000 ms to
	 * about 1,758 ms.
	 */
	private void addMoonRoot(Date lowDate, Date highDate, double latitude, double longitude, double azimuth, double pitch, double roll, Marker marker, int color) {

		rootLow.computeMoonPosition(lowDate);
		rootLow.updatePosition(lowDate);
		rootLow.setFromEquatorial(longitude, latitude, lowDate);
		rootLow.projectHorizon(azimuth, pitch, roll);
		rootHigh.computeMoonPosition(highDate);
		rootHigh.updatePosition(highDate);
		rootHigh.setFromEquatorial(longitude, latitude, highDate);
		rootHigh.projectHorizon(azimuth, pitch, roll);

		for (int k = 0; k < 10; k++) {
			long midTime = (lowDate.getTime() + highDate.getTime()) / 2;
			Date midDate = new Date();
			midDate.setTime(midTime);

			rootMid.computeMoonPosition(midDate);
			rootMid.updatePosition(midDate);
			rootMid.setFromEquatorial(longitude, latitude, midDate);
			rootMid.projectHorizon(azimuth, pitch, roll);
			// An exact zero altitude ends the search at once with the midpoint as the crossing.
			if (rootMid.altitude == 0.0) {
				if (rootMid.aboveHorizon) {
					marker.setBasic(3, "", rootMid.screenX, rootMid.screenY, color);
					markerCount++;
				}
				return;
			} else if (rootMid.altitude * rootLow.altitude > 0.0) {
				rootLow.copyFrom(rootMid);
				lowDate = midDate;
			} else {
				rootHigh.copyFrom(rootMid);
				highDate = midDate;
			}
		}
		// The marker goes on the candidate with positive altitude: the midpoint if above zero,
		// else the low end if its sign differs from the midpoint, else the high end, which must
		// then be positive because the ends keep opposite signs.
		if (rootMid.altitude > 0.0) {
			if (rootMid.aboveHorizon) {
				marker.setBasic(3, "", rootMid.screenX, rootMid.screenY, color);
				markerCount++;
			}
		} else if (rootMid.altitude * rootLow.altitude < 0.0) {
			if (rootLow.aboveHorizon) {
				marker.setBasic(3, "", rootLow.screenX, rootLow.screenY, color);
				markerCount++;
			}
		} else {
			if (rootHigh.aboveHorizon) {
				marker.setBasic(3, "", rootHigh.screenX, rootHigh.screenY, color);
				markerCount++;
			}
		}
	}

	/**
	 * Same sampling and crossing search as addMoonSamples but over one calendar day, from 00:00 (u
	 * = 0) to 00:00 of the next day (u = 48), with a single label prefix; the sample index equals
	 * u, so sunSamples needs 49 entries.
	 */
	private void addDaySamples(Date day, double latitude, double longitude, double azimuth, double pitch, double roll, int color, String mark) {
		Calendar localTime = Calendar.getInstance(storage.getTimeZone());   // daylight saving time
		localTime.setTime(day);
		int uyear = localTime.get(Calendar.YEAR);
		int umonth = localTime.get(Calendar.MONTH);
		int uday = localTime.get(Calendar.DAY_OF_MONTH);
		localTime.get(Calendar.HOUR_OF_DAY);
		int ustart = 0;
		int umax = 48;

		for (int u = ustart; u <= umax; u++) {
			int u2 = u;
			if (u2 < 0) u2 += 48;
			if (u2 >= 48) u2 -= 48;
			int uh = u2 / 2;
			int um = u2 % 2 == 0 ? 0 : 30;
			localTime.set(uyear, umonth, uday, uh, um, 0);
			if (u < 0) {
				localTime.add(Calendar.DATE, -1);
			} else if (u >= 48) {
				localTime.add(Calendar.DATE, 1);
			}
			Date sampleTime = new Date();
			sampleTime.setTime(localTime.getTimeInMillis());
			sunSamples[u].date = (Date) sampleTime.clone();
			sunSamples[u].computeSunPosition(sampleTime);
			sunSamples[u].updatePosition(sampleTime);
			sunSamples[u].setFromEquatorial(longitude, latitude, sampleTime);
			sunSamples[u].projectHorizon(azimuth, pitch, roll);
			if (u < umax) {
				if (sunSamples[u].aboveHorizon && sunSamples[u].altitude >= 0.0) {
					// Example: u = 13 gives u2 = 13, uh = 6 and the ":30" pattern, so the label
					// reads mark followed by 6:30.
					markers[markerCount].setBasic(1, String.format(u2 % 2 == 0 ? "%s%d:00" : "%s%d:30", mark, uh), sunSamples[u].screenX, sunSamples[u].screenY, color);

					markerCount++;

				}
			}
		}
		for (int u = ustart; u < umax; u++) {
			if (sunSamples[u].altitude * sunSamples[u + 1].altitude < 0.0) {
				addSunRoot(sunSamples[u].date, sunSamples[u + 1].date, latitude, longitude, azimuth, pitch, roll, markers[markerCount], color);
			}
		}
	}

	/**
	 * Sun version of addMoonRoot with the same bisection and the same choice of the
	 * positive-altitude end; sunriseBound holds the earlier bracket end and sunsetBound the later
	 * one whether the crossing is a rise or a set.
	 */
	private void addSunRoot(Date lowDate, Date highDate, double latitude, double longitude, double azimuth, double pitch, double roll, Marker marker, int color) {
		sunriseBound.computeSunPosition(lowDate);
		sunriseBound.updatePosition(lowDate);
		sunriseBound.setFromEquatorial(longitude, latitude, lowDate);
		sunriseBound.projectHorizon(azimuth, pitch, roll);
		sunsetBound.computeSunPosition(highDate);
		sunsetBound.updatePosition(highDate);
		sunsetBound.setFromEquatorial(longitude, latitude, highDate);
		sunsetBound.projectHorizon(azimuth, pitch, roll);

		for (int k = 0; k < 10; k++) {
			long midTime = (lowDate.getTime() + highDate.getTime()) / 2;
			Date midDate = new Date();
			midDate.setTime(midTime);

			sunSearch.computeSunPosition(midDate);
			sunSearch.updatePosition(midDate);
			sunSearch.setFromEquatorial(longitude, latitude, midDate);
			sunSearch.projectHorizon(azimuth, pitch, roll);
			if (sunSearch.altitude == 0.0) {
				if (sunSearch.aboveHorizon) {
					marker.setBasic(3, "", sunSearch.screenX, sunSearch.screenY, color);
					markerCount++;
				}
				return;
			} else if (sunSearch.altitude * sunriseBound.altitude > 0.0) {
				sunriseBound.copyFrom(sunSearch);
				lowDate = midDate;
			} else {
				sunsetBound.copyFrom(sunSearch);
				highDate = midDate;
			}
		}
		if (sunSearch.altitude > 0.0) {
			if (sunSearch.aboveHorizon) {
				marker.setBasic(3, "", sunSearch.screenX, sunSearch.screenY, color);
				markerCount++;
			}
		} else if (sunSearch.altitude * sunriseBound.altitude < 0.0) {
			if (sunriseBound.aboveHorizon) {
				marker.setBasic(3, "", sunriseBound.screenX, sunriseBound.screenY, color);
				markerCount++;
			}
		} else {
			if (sunsetBound.aboveHorizon) {
				marker.setBasic(3, "", sunsetBound.screenX, sunsetBound.screenY, color);
				markerCount++;
			}
		}
	}

	/**
	 * Maps unit x (right positive) to pixels: 0 lands at half the usable width and each unit adds
	 * half the usable width times scale, which onLayout makes 100 mm.
	 */
	private float toScreenX(double xRightPlus) {
		return (0.5f * (float) usableWidth) + (0.5f * (float) usableWidth * (float) xRightPlus * scale);
	}

	/**
	 * Y is flipped because unit y grows upward and canvas y grows downward; the width rather than
	 * the height sets the factor so both axes share one pixels-per-unit ratio.
	 */
	private float toScreenY(double yUpPlus) {
		return (0.5f * (float) usableHeight) - (0.5f * (float) usableWidth * (float) yUpPlus * scale);
	}

	/**
	 * One dot to draw: type 1 is a labelled half-hour sample, 3 an unlabelled horizon crossing, 4
	 * the current sun or moon; x and y stay in unit coordinates until onDraw converts them.
	 */
	private static class Marker {

		int type;
		String label;
		double x;
		double y;
		int color;
		double rotation;
		double arcAngle;

		public void setBasic(int type, String label, double x, double y, int color) {
			this.type = type;
			this.label = label;
			this.x = x;
			this.y = y;
			this.color = color;
			this.rotation = 0.0;
			this.arcAngle = 0.0;
		}

		/**
		 * Folds arcAngle into [0, 2π) with at most one correction per side, which covers inputs
		 * from −2π up to 4π.
		 */
		public void setWithArc(int type, String label, double x, double y, int color, double rotation, double arcAngle) {
			this.type = type;
			this.label = label;
			this.x = x;
			this.y = y;
			this.color = color;
			this.rotation = rotation;
			this.arcAngle = arcAngle;
			if (this.arcAngle >= 2.0 * Math.PI) {
				this.arcAngle = this.arcAngle - (2.0 * Math.PI);
			}
			if (this.arcAngle < 0.0) {
				this.arcAngle = this.arcAngle + (2.0 * Math.PI);
			}
		}
	}

	/**
	 * Centres text on a point and turns it by orientation degrees around that point; subtracting
	 * half of ascent + descent (ascent is negative) shifts the baseline so the glyphs sit centred
	 * vertically.
	 */
	private void drawRotatedLabel(Canvas c, String txt, float xRotateCenter, float yRotateCenter) {
		float width = paint.measureText(txt);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		c.save();
		c.rotate((float) orientation, xRotateCenter, yRotateCenter);
		c.drawText(txt, xRotateCenter - (width / 2), yRotateCenter - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
		c.restore();
	}

	/**
	 * Writes text starting just past a dot's radius (plus scale) along a direction turned 60°
	 * counter-clockwise from +x, so labels slant up and to the right of their dots.
	 */
	private void drawSideLabel(Canvas c, String txt, float xRotateCenter, float yRotateCenter, float radius) {
		paint.measureText(txt);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		c.save();
		c.rotate(-60, xRotateCenter, yRotateCenter);
		c.drawText(txt, xRotateCenter + (radius + scale), yRotateCenter - (fontMetrics.ascent + fontMetrics.descent) / 2, paint);
		c.restore();
	}

	/**
	 * Allocates every marker, sample and search object once so calcTask only overwrites them, then
	 * starts the worker thread.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {

		storage = Storage.getInstance();
		sky = storage.getSky();
		paint = new Paint();
		oval = new RectF();
		path = new Path();

		horizon = new Astronomy.HorizontalCoords();

		// With the sun shown one pass can add up to three days of 48 samples, their crossings and
		// the current-position marker, all from this pool.
		markers = new Marker[151];
		for (int i = 0; i < 151; i++) {
			markers[i] = new Marker();
		}
		sunSamples = new Sun[49];   // one day, every 30 minutes
		for (int i = 0; i < 49; i++) {
			sunSamples[i] = new Sun();
		}
		sunriseBound = new Sun();
		sunsetBound = new Sun();
		sunSearch = new Sun();
		sunPoint = new Sun();
		moonSamples = new MoonPosition[49];   // one day, every 30 minutes
		for (int i = 0; i < 49; i++) {
			moonSamples[i] = new MoonPosition();
		}
		rootLow = new MoonPosition();
		rootHigh = new MoonPosition();
		rootMid = new MoonPosition();
		moonPoint = new MoonPosition();
		towardSunPoint = new MoonPosition();
		awayFromSunPoint = new MoonPosition();

        // Each view starts its own handler thread, quit when the view leaves its window. calcTask
        // runs there, off the UI thread.
        calcThread = new HandlerThread("SkyViewCalc");
        calcThread.start();
        calcHandler = new Handler(calcThread.getLooper());
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// quitSafely delivers messages already due, such as a posted calcTask, before the looper
		// stops.
		calcThread.quitSafely();
	}

	/**
	 * Draws the result of the previous calcTask and then starts the next one, so each frame shows
	 * angles one calculation old; while calculating is set, the body is skipped and nothing is
	 * painted for that frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!calculating) {

			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(0);
			paint.setTextSize(40 * density);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			for (int i = 0; i < markerCount; i++) {
				float radiusDot = 15 * density;
				float radiusCircle = 20 * density;
				switch (markers[i].type) {
					case 1:
						paint.setStrokeWidth(0);
						paint.setColor(markers[i].color);
						canvas.drawCircle(toScreenX(markers[i].x), toScreenY(markers[i].y), radiusDot, paint);
						drawSideLabel(canvas, markers[i].label, toScreenX(markers[i].x), toScreenY(markers[i].y), radiusDot);
						break;
					case 3:
						paint.setStrokeWidth(0);
						paint.setColor(markers[i].color);
						canvas.drawCircle(toScreenX(markers[i].x), toScreenY(markers[i].y), radiusDot, paint);
						break;
					case 4:
						if (storage.getShowSun()) {
							paint.setStrokeWidth(0);
							paint.setColor(markers[i].color);
							canvas.drawCircle(toScreenX(markers[i].x), toScreenY(markers[i].y), radiusCircle, paint);
							drawSideLabel(canvas, markers[i].label, toScreenX(markers[i].x), toScreenY(markers[i].y), radiusCircle);
						} else {
							// Moon phase: a dark disc first, then a lit shape bounded by the right
							// half of the circle and a half-ellipse with horizontal semi-axis
							// |cos(arcAngle)| × radius; at arcAngle 0 the ellipse matches the
							// circle and nothing is lit, at π/2 half the disc is lit, at π all of
							// it is.
							canvas.save();
							paint.setColor(AppUtils.getColor(getContext(), R.color.space));
							canvas.drawCircle(toScreenX(markers[i].x), toScreenY(markers[i].y), radiusCircle, paint);
							paint.setColor(AppUtils.getColor(getContext(), R.color.moon));
							canvas.rotate((float) Math.toDegrees(markers[i].rotation), toScreenX(markers[i].x), toScreenY(markers[i].y));
							path.reset();
							oval.set(toScreenX(markers[i].x) - radiusCircle, toScreenY(markers[i].y) - radiusCircle,
									toScreenX(markers[i].x) + radiusCircle, toScreenY(markers[i].y) + radiusCircle);
							path.addArc(oval, -90, 180);
							// With a positive cosine the inner arc curves toward the lit side,
							// leaving a crescent; otherwise it curves away, leaving a gibbous
							// shape, and the oval's left and right swap with the sign so left
							// stays below right.
							if ((markers[i].arcAngle <= (Math.PI / 2.0)) || ((3.0 * Math.PI) / 2.0 <= markers[i].arcAngle)) {
								oval.set((float) (toScreenX(markers[i].x) - Math.cos(markers[i].arcAngle) * radiusCircle), toScreenY(markers[i].y) - radiusCircle,
										(float) (toScreenX(markers[i].x) + Math.cos(markers[i].arcAngle) * radiusCircle), toScreenY(markers[i].y) + radiusCircle);
								path.addArc(oval, 90, -180);
							} else {
								oval.set((float) (toScreenX(markers[i].x) + Math.cos(markers[i].arcAngle) * radiusCircle), toScreenY(markers[i].y) - radiusCircle,
										(float) (toScreenX(markers[i].x) - Math.cos(markers[i].arcAngle) * radiusCircle), toScreenY(markers[i].y) + radiusCircle);
								path.addArc(oval, 90, 180);
							}
							canvas.drawPath(path, paint);
							canvas.restore();
						}
				}
			}

			paint.setStrokeWidth(1);
			double worldRotation = 0.0;

			try {
				// The angle of horizonA from the screen centre gives the tilt of the horizon line;
				// it is negated for Canvas.rotate because unit y points up.
				worldRotation = Math.atan2(sky.horizonA.screenY, sky.horizonA.screenX);
			} catch (Exception e) {
				String errTxt = getClass().getName() + " onDraw ";
				if (sky != null) {
					if (sky.horizonA == null) {
						errTxt += "mSky.horizonA == null";
					}
				} else {
					errTxt += "mSky == null";
				}
				FirebaseCrashlytics.getInstance().log(errTxt);
				e.printStackTrace();
				throw e;
			}
			canvas.save();
			canvas.rotate((float) -Math.toDegrees(worldRotation), toScreenX(0.0), toScreenY(0.0));
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(AppUtils.getColor(getContext(), R.color.horizon));
			// The horizon is half of an ellipse spanning ±1 unit across and sin(altitude) tall:
			// the lower half when horizon.altitude is zero or positive, the upper half otherwise;
			// top and bottom swap with the sign so the oval stays ordered.
			if (horizon.altitude >= 0.0) {
				oval.set(toScreenX(-1.0), toScreenY(+Math.sin(horizon.altitude)), toScreenX(+1.0), toScreenY(-Math.sin(horizon.altitude)));
				canvas.drawArc(oval, 0, 180, false, paint);
			} else {
				oval.set(toScreenX(-1.0), toScreenY(-Math.sin(horizon.altitude)), toScreenX(+1.0), toScreenY(+Math.sin(horizon.altitude)));
				canvas.drawArc(oval, 180, 180, false, paint);
			}
			canvas.restore();

			paint.setTextSize(50 * density);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(AppUtils.getColor(getContext(), R.color.eta));
			for (CelestialObjects.SkyPoint point : sky.cardinalPoints) {
				if (point.aboveHorizon) {
					drawRotatedLabel(canvas, point.shortName, toScreenX(point.screenX), toScreenY(point.screenY));
				}
			}
			// Set before posting so the next onDraw stays idle until calcTask clears the flag.
			calculating = true;
			calcHandler.post(calcTask);
		}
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

		usableWidth = width - paddingLeft - paddingRight;
		usableHeight = height - paddingTop - paddingBottom;

		// Example: densityDpi 480 gives about 18.9 px/mm; a usable width of 1080 px halves
		// (integer division) to 540 px ≈ 28.6 mm, so scale ≈ 3.5 and one unit maps to 540 × 3.5 ≈
		// 1890 px, i.e. 100 mm.
		double pxPerMm = getResources().getDisplayMetrics().densityDpi / 25.4;
		scale = (float) (100.0 / ((usableWidth / 2) / pxPerMm));
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// ビューが画面に表示された時のイベントハンドラ
		if(visibility==View.VISIBLE){
			refresh();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// 画面が表示された時のイベントハンドラ
		if(hasWindowFocus){
			refresh();
		}
	}
}
