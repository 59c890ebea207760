/*
 * Draws the sun's or the moon's sky track as sized markers on a canvas, with painting and
 * computing split across two threads. onDraw sorts and paints whatever the marker pool holds, then
 * sets calcPending and posts calcTask to a private HandlerThread. calcTask refills the pool from
 * the Storage settings and then clears the flag; any draw that arrives in the meantime returns
 * before painting. onLayout must run before the first pass, because it supplies the pixel sizes
 * and pixelsPerDegree the projections use. All Sun, MoonPosition and Marker objects are allocated
 * once in init and reused by every pass.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MappingView extends View {
  // Marker types: 1 = hour label, 2 = small dot, 3 = dot with line from center, 4 = body (with moon phase)
  private static class Marker implements Comparable {

    int     type;
    String  label;
    int     color;
    double  x;
    double  y;
    /**
     * 99999 marks an empty slot: onDraw skips it, and calcTask writes it into every slot before
     * each pass.
     */
    double  size = 99999;
    double  angle;

    Marker() {}

    /**
     * Puts type 2 first, then type 3, then the rest, so small dots and centre lines are painted
     * under hour labels and bodies. Within a group a smaller size sorts first, so a size-3 marker
     * comes before a size-5 one and empty slots at 99999 go last.
     */
    public int compareMarkers(Marker other) {
      if (type == 2 && other.type != 2) {
        return -1;
      }
      if (other.type == 2 && type != 2) {
        return 1;
      }
      if (type == 3 && other.type != 3) {
        return -1;
      }
      if (other.type == 3 && type != 3) {
        return 1;
      }
      if (size > other.size) return 1;
      if (size < other.size) return -1;
      return 0;
    }

    @Override
    public int compareTo(Object o) {
      return compareMarkers((Marker) o);
    }

    public void setPoint(int type, String label, double x, double y, double size, int color) {
      this.type = type;
      this.label = label;
      this.x = x;
      this.y = y;
      this.size = size;
      this.color = color;
      this.angle = 0;
    }

    public void setArcPoint(int type, String label, double x, double y, double size, int color, double angle) {
      this.type = type;
      this.label = label;
      this.x = x;
      this.y = y;
      this.size = size;
      this.color = color;
      this.angle = angle;
      // One correction each way brings any input between -2π and 4π into [0, 2π); for example,
      // -0.5 becomes about 5.78.
      if (this.angle >= Math.PI * 2) this.angle -= Math.PI * 2;
      if (this.angle < 0) this.angle += Math.PI * 2;
    }
  }

  Astronomy.HorizontalCoords  calculator;

  /**
   * Written by the background pass and read by onDraw. Each plot or crossing step increments it
   * right after filling markers[markerCount], so that index is the next free slot.
   */
  int                         markerCount;
  private Marker[]            markers;

  private double              pixelsPerDegree;

  protected float             scale;

  private Sun[]               sunHours;
  private Sun                 sunRise;
  private Sun                 sunSet;
  private Sun                 sunMid;
  private Sun                 sunNow;
  private MoonPosition[]      moonHours;
  private MoonPosition        moonRise;
  private MoonPosition        moonSet;
  private MoonPosition        moonMid;
  private MoonPosition        moonNow;

  /**
   * Field initializers run after the super constructor, so getContext already returns the view's
   * context here.
   */
  float                       textScale = AppUtils.getDensityScale(getContext());

  protected int               paddingLeft;
  protected int               paddingTop;
  protected int               paddingRight;
  protected int               paddingBottom;

  protected int               width;
  protected int               height;
  protected int               usableWidth;
  protected int               usableHeight;

  private Paint               paint;

  private Path                arcPath;
  private RectF               arcRect;

  private Storage             storage;

  /**
   * Runs calcTask off the UI thread; it is started in init and stopped in onDetachedFromWindow.
   */
  private HandlerThread calcThread;
  private Handler calcHandler;

  /**
   * True from the moment onDraw posts calcTask until the task ends. Because it is volatile and
   * cleared as the task's last write, onDraw reading false also sees the refilled markers.
   */
  private volatile boolean calcPending = false;

  public MappingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0);
  }

  /**
   * Rebuilds the pool: in sun mode up to three daily tracks plus the current sun, otherwise one
   * moon track plus the current moon. Latitude, longitude, bearing and tilt are read once, so the
   * whole pass uses one set of values.
   */
  final Runnable calcTask = new Runnable() {
    @Override
    public void run() {
      double lon = storage.getLongitude();
      double lat = storage.getLatitude();
      float bearing = storage.getBearing();
      float tilt = storage.getTilt();
      // Every slot gets the empty sentinel before the pass refills from index 0.
      for (int i = 0; i < markers.length; i++) {
        markers[i].size = 99999;
      }
      markerCount = 0;
      if (storage.getShowSun()) {
        // The hemisphere swaps the two dates: with latitude below 0, the winter track uses the
        // summer calendar and the summer track uses the winter one.
        if (storage.getEnableWinter()) {
          Date cal;
          if (lat >= 0) {
            cal = storage.getWinterCalendar();
          } else {
            cal = storage.getSummerCalendar();
          }
          plotSunDay(cal, lat, lon, bearing, tilt, AppUtils.getColor(getContext(), R.color.plot_color_highlight));
        }
        // The stored calendar replaces the clock only when the date-time setting is on.
        Date date = storage.getDateTime() ?
                storage.getCalendar() :
                new Date();
        plotSunDay(date,  lat,  lon, bearing, tilt, AppUtils.getColor(getContext(), R.color.plot_color_today));
        if (storage.getEnableSummer()) {
          Date cal;
          if (lat >= 0) {
            cal = storage.getSummerCalendar();
          } else {
            cal = storage.getWinterCalendar();
          }
          plotSunDay(cal, lat, lon, bearing, tilt, AppUtils.getColor(getContext(), R.color.plot_color_secondary));
        }
        Date nowT = storage.getDateTime() ?
                storage.getCalendar() :
                new Date();
        sunNow.computeSunPosition(nowT);
        sunNow.updatePosition(nowT);
        sunNow.setFromEquatorial(lon, lat, nowT);
        // The current position yields up to three markers: a type-4 body from the perspective
        // projection, then a type-2 dot and a type-3 centre line from the flat projection. Each is
        // added only if the body is above the horizon with altitude at least 0.
        sunNow.projectPerspective(bearing, tilt, pixelsPerDegree);
        if (sunNow.aboveHorizon && sunNow.altitude >= 0) {
          markers[markerCount].setPoint(4, "", sunNow.screenX, sunNow.screenY, sunNow.distance, AppUtils.getColor(getContext(), R.color.plot_color_contrast));
          markerCount++;
        }

        sunNow.projectFlat(bearing, tilt, pixelsPerDegree);
        if (sunNow.aboveHorizon && sunNow.altitude >= 0) {
          markers[markerCount].setPoint(2, "", sunNow.screenX, sunNow.screenY, sunNow.distance, AppUtils.getColor(getContext(), R.color.plot_color_contrast));
          markerCount++;
          // Size 0 gives the type-3 disc zero radius, so only its line from the centre shows, and
          // it sorts first among type-3 markers.
          markers[markerCount].setPoint(3, "", sunNow.screenX, sunNow.screenY, 0.0, AppUtils.getColor(getContext(), R.color.plot_color_contrast));
          markerCount++;
        }
      } else {
        Date date = storage.getDateTime() ?
                storage.getCalendar() :
                new Date();
        plotMoonDay(date, lat, lon, bearing, tilt, AppUtils.getColor(getContext(), R.color.plot_color_pale_1));

        Date nowT = storage.getDateTime() ?
                storage.getCalendar() :
                new Date();
        // The sun is computed as well because the moon's phase angle below is the moon's longitude
        // minus the sun's.
        sunNow.computeSunPosition(nowT);
        moonNow.computeMoonPosition(nowT);
        moonNow.updatePosition(nowT);
        moonNow.setFromEquatorial(lon, lat, nowT);
        moonNow.projectPerspective(bearing, tilt, pixelsPerDegree);

        if (moonNow.aboveHorizon && moonNow.altitude >= 0) {
          // setArcPoint wraps the difference into [0, 2π) when it lies within one turn either way,
          // and onDraw turns that angle into the phase shape.
          markers[markerCount].setArcPoint(4, "", moonNow.screenX, moonNow.screenY, moonNow.distance, AppUtils.getColor(getContext(), R.color.plot_color_pale_2),  moonNow.longitudeRad - sunNow.longitudeRad);
          markerCount++;
        }

        moonNow.projectFlat(bearing, tilt, pixelsPerDegree);
        if (moonNow.aboveHorizon && moonNow.altitude >= 0) {
          markers[markerCount].setPoint(2, "", moonNow.screenX, moonNow.screenY, moonNow.distance, AppUtils.getColor(getContext(), R.color.plot_color_pale_2));
          markerCount++;
          markers[markerCount].setPoint(3, "", moonNow.screenX, moonNow.screenY, 0.0, AppUtils.getColor(getContext(), R.color.plot_color_pale_2));
          markerCount++;
        }
      }
      calcPending = false;
    }
  };

  private void refresh() {

  }

  /**
   * Samples the moon hourly over a window centred on the given hour, 25 samples in all. It adds
   * label and dot markers for the first 24, then bisects each hour whose end altitudes differ in
   * sign.
   */
  private void plotMoonDay(Date date, double lat, double lon, float bearing, float tilt, int color) {
    Calendar cal = Calendar.getInstance(storage.getTimeZone());
    cal.setTime(date);
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    int hour = cal.get(Calendar.HOUR_OF_DAY);

    for (int h = 0; h <= 24; h++) {
      // t runs from hour-12 to hour+12. With hour 5, h 0 gives t -7, which becomes 17:00 of the
      // previous day and is labelled 17.
      int t = hour - 12 + h;
      if (t < 0) {
        cal.set(year, month, day, t + 24, 0, 0);
        cal.add(Calendar.DAY_OF_MONTH,-1);
      } else if (t >= 24) {
        cal.set(year, month, day, t - 24, 0, 0);
        cal.add(Calendar.DAY_OF_MONTH,1);
      } else {
        cal.set(year, month, day, t, 0, 0);
      }
      Date thisTime = new Date();
      thisTime.setTime(cal.getTimeInMillis());
      moonHours[h].date = (Date) thisTime.clone();
      moonHours[h].computeMoonPosition(thisTime);
      moonHours[h].updatePosition(thisTime);
      moonHours[h].setFromEquatorial(lon, lat, thisTime);
      moonHours[h].projectPerspective(bearing, tilt, pixelsPerDegree);
      // The 25th sample only closes the last hourly interval for the crossing search and gets no
      // markers.
      if (h < 24) {
        if (moonHours[h].aboveHorizon && moonHours[h].altitude >= 0) {
          markers[markerCount].setPoint(1, String.format(Locale.US, "%d", (t < 0) ? (t + 24) : ((t >= 24) ? (t - 24) : t)), moonHours[h].screenX, moonHours[h].screenY, moonHours[h].distance, color);
          markerCount++;
        }

        // The label marker reads the screen position after projectPerspective and the dot reads it
        // after projectFlat, so this order decides which projection each marker uses.
        moonHours[h].projectFlat(bearing, tilt, pixelsPerDegree);
        if (moonHours[h].aboveHorizon && moonHours[h].altitude >= 0) {
          markers[markerCount].setPoint(2, "", moonHours[h].screenX, moonHours[h].screenY, moonHours[h].distance, color);
          markerCount++;
        }
      }
    }
    for (int h = 0; h < 24; h++) {
      // A negative product means one end is above 0 and the other below; an end exactly at 0 gives
      // 0 and starts no search. The next free slot is passed in and is filled only if the crossing
      // is above the horizon.
      if (moonHours[h].altitude * moonHours[h + 1].altitude < 0) {
        plotMoonCrossing(moonHours[h].date, moonHours[h + 1].date, lat, lon, bearing, tilt, markers[markerCount], color);
      }
    }
  }

  /**
   * Ten halvings shrink the one-hour bracket to 3600000 / 1024 ms, about 3.5 seconds, then one
   * type-3 marker is placed. lowTime and highTime are moved in place with setTime, so the Date
   * objects held in moonHours end at the final bracket.
   */
  private void plotMoonCrossing(Date lowTime, Date highTime, double lat, double lon, float bearing, float tilt, Marker marker, int color) {
    moonRise.computeMoonPosition(lowTime);
    moonRise.updatePosition(lowTime);
    moonRise.setFromEquatorial(lon, lat, lowTime);
    moonRise.projectPerspective(bearing, tilt, pixelsPerDegree);
    moonSet.computeMoonPosition(highTime);
    moonSet.updatePosition(highTime);
    moonSet.setFromEquatorial(lon, lat, highTime);
    moonSet.projectPerspective(bearing, tilt, pixelsPerDegree);
    // Bisect the interval to find where the altitude changes sign.
    for (int i = 0; i < 10; i++) {
      long riseTime = lowTime.getTime();
      long setTime = highTime.getTime();
      Date midTime = new Date();
      midTime.setTime((riseTime + setTime) / 2);
      moonMid.computeMoonPosition(midTime);
      moonMid.updatePosition(midTime);
      moonMid.setFromEquatorial(lon, lat, midTime);
      moonMid.projectPerspective(bearing, tilt, pixelsPerDegree);
      // An exact zero ends the search at once, with the midpoint taken as the crossing.
      if (moonMid.altitude == 0) {
        if (moonMid.aboveHorizon) {
          marker.setPoint(3, "", moonMid.screenX, moonMid.screenY, moonMid.distance, color);
          markerCount++;
        }
        return;
      }
      // If the midpoint has the same sign as the low end, the crossing lies in the upper half, so
      // the low end moves up; otherwise the high end moves down.
      if (moonMid.altitude * moonRise.altitude > 0) {
        lowTime.setTime(midTime.getTime());
        moonRise.copyFrom(moonMid);
      } else {
        highTime.setTime(midTime.getTime());
        moonSet.copyFrom(moonMid);
      }
    }
    // After the loop, the midpoint is used if its altitude is positive. Otherwise the low end is
    // used if it differs in sign from the midpoint, and the high end if not.
    if (moonMid.altitude  > 0) {
      if (moonMid.aboveHorizon) {
        marker.setPoint(3, "", moonMid.screenX, moonMid.screenY, moonMid.distance, color);
        markerCount++;
      }
    } else if (moonMid.altitude * moonRise.altitude < 0) {
      if (moonRise.aboveHorizon) {
        marker.setPoint(3, "", moonRise.screenX, moonRise.screenY, moonRise.distance, color);
        markerCount++;
      }
    } else {
      if (moonSet.aboveHorizon) {
        marker.setPoint(3, "", moonSet.screenX, moonSet.screenY, moonSet.distance, color);
        markerCount++;
      }
    }
  }

  /**
   * Unlike the moon track, samples the sun at each whole hour of the given date's calendar day in
   * the storage time zone. The samples run from 0:00 to 0:00 of the next day, so labels read 0 to
   * 23.
   */
  private void plotSunDay(Date date, double lat, double lon, float bearing, float tilt, int color) {
    Calendar cal = Calendar.getInstance(storage.getTimeZone());
    cal.setTime(date);
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    int hour = cal.get(Calendar.HOUR_OF_DAY);

    for (int h = 0; h <= 24; h++) {
      if (h < 0) {
        cal.set(year, month, day, h + 24, 0, 0);
        cal.add(Calendar.DAY_OF_MONTH,-1);
      } else if (h >= 24) {
        // h 24 becomes 0:00 of the following day, which closes the last interval for the crossing
        // search.
        cal.set(year, month, day, h - 24, 0, 0);
        cal.add(Calendar.DAY_OF_MONTH,1);
      } else {
        cal.set(year, month, day, h, 0, 0);
      }
      Date thisTime = new Date();
      thisTime.setTime(cal.getTimeInMillis());
      sunHours[h].date = (Date) thisTime.clone();
      sunHours[h].computeSunPosition(thisTime);
      sunHours[h].updatePosition(thisTime);
      sunHours[h].setFromEquatorial(lon, lat, thisTime);
      sunHours[h].projectPerspective(bearing, tilt, pixelsPerDegree);
      if (h < 24) {
        if (sunHours[h].aboveHorizon && sunHours[h].altitude >= 0) {
          markers[markerCount].setPoint(1, String.format(Locale.US, "%d", (h < 0) ? (h + 24) : ((h >= 24) ? (h - 24) : h)), sunHours[h].screenX, sunHours[h].screenY, sunHours[h].distance, color);
          markerCount++;
        }
        sunHours[h].projectFlat(bearing, tilt, pixelsPerDegree);
        if (sunHours[h].aboveHorizon && sunHours[h].altitude >= 0) {
          markers[markerCount].setPoint(2, "", sunHours[h].screenX, sunHours[h].screenY, sunHours[h].distance, color);
          markerCount++;
        }
      }
    }
    for (int h = 0; h < 24; h++) {
      if (sunHours[h].altitude * sunHours[h + 1].altitude < 0) {
        plotSunCrossing(sunHours[h].date, sunHours[h + 1].date, lat, lon, bearing, tilt, markers[markerCount], color);
      }
    }
  }

  /**
   * Uses the same bisection as plotMoonCrossing, but the bracket ends are rebound to local Date
   * references, so the sunHours dates stay unchanged.
   */
  private void plotSunCrossing(Date sunUp, Date sunDown, double lat, double lon, float bearing, float tilt, Marker marker, int color) {
    Date upTime = sunUp;
    Date downTime = sunDown;
    sunRise.computeSunPosition(sunUp);
    sunRise.updatePosition(sunUp);
    sunRise.setFromEquatorial(lon, lat, sunUp);
    sunRise.projectPerspective(bearing, tilt, pixelsPerDegree);
    sunSet.computeSunPosition(sunDown);
    sunSet.updatePosition(sunDown);
    sunSet.setFromEquatorial(lon, lat, sunDown);
    sunSet.projectPerspective(bearing, tilt, pixelsPerDegree);
    // Bisect the interval to find where the altitude changes sign.
    for (int i = 0; i < 10; i++) {
      long riseTime = upTime.getTime();
      long setTime = downTime.getTime();
      Date midTime = new Date();
      midTime.setTime((riseTime + setTime) / 2);
      sunMid.computeSunPosition(midTime);
      sunMid.updatePosition(midTime);
      sunMid.setFromEquatorial(lon, lat, midTime);
      sunMid.projectPerspective(bearing, tilt, pixelsPerDegree);
      if (sunMid.altitude == 0) {
        if (sunMid.aboveHorizon) {
          marker.setPoint(3, "", sunMid.screenX, sunMid.screenY, sunMid.distance, color);
          markerCount++;
        }
        return;
      }
      if (sunMid.altitude * sunRise.altitude > 0) {
        sunRise.copyFrom(sunMid);
        upTime = midTime;
      } else {
        sunSet.copyFrom(sunMid);
        downTime = midTime;
      }
    }
    if (sunMid.altitude  > 0) {
      if (sunMid.aboveHorizon) {
        marker.setPoint(3, "", sunMid.screenX, sunMid.screenY, sunMid.distance, color);
        markerCount++;
      }
    } else if (sunMid.altitude * sunRise.altitude < 0) {
      if (sunRise.aboveHorizon) {
        marker.setPoint(3, "", sunRise.screenX, sunRise.screenY, sunRise.distance, color);
        markerCount++;
      }
    } else {
      if (sunSet.aboveHorizon) {
        marker.setPoint(3, "", sunSet.screenX, sunSet.screenY, sunSet.distance, color);
        markerCount++;
      }
    }
  }

  /**
   * Normalised 0 maps to the centre, and ±1 reaches scale times half the width. With usableWidth
   * 1000 and scale 0.95, x 1 gives 500 + 475 = 975.
   */
  private float toScreenX(double x) {
    return usableWidth / 2.0f + (float) x * usableWidth * scale / 2.0f;
  }

  /**
   * Uses usableWidth so vertical units equal horizontal ones. Positive y moves up.
   */
  private float toScreenY(double y) {
    return usableHeight / 2.0f - (float) y * usableWidth * scale / 2.0f;
  }

  /**
   * size is in the same normalized units as x and y. A size of 0.1 on usableWidth 1000 at scale
   * 0.95 gives a radius of 47.5 pixels.
   */
  private void drawDisc(Canvas canvas, float x, float y, float size) {
    canvas.drawCircle(x, y, size * usableWidth * scale / 2.0f, paint);
  }

  /**
   * Centres the text on the point. The baseline sits (ascent + descent)/2 below y, and since
   * ascent is negative, ascent -28 with descent 7 puts it 10.5 pixels lower.
   */
  private void drawLabel(Canvas canvas, String label, float x, float y) {
    float w = paint.measureText(label);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    canvas.drawText(label, x - w / 2.0f, y - (fontMetrics.ascent + fontMetrics.descent) / 2.0f, paint);
  }

  /**
   * Allocates every pooled object once, so the background pass only rewrites fields. The pool
   * holds 153 markers, and a pass must fill no more than that.
   */
  private void init(Context context, AttributeSet attrs, int defStyle) {
    storage = Storage.getInstance();
    paint = new Paint();
    arcRect = new RectF();
    arcPath = new Path();

    calculator = new Astronomy.HorizontalCoords();
    markers = new Marker[150 + 3];
    for (int i = 0; i < markers.length; i++) {
      markers[i] = new Marker();
    }
    sunHours = new Sun[25];
    for (int i = 0; i < sunHours.length; i++) {
      sunHours[i] = new Sun();
    }
    sunRise = new Sun();
    sunSet = new Sun();
    sunMid = new Sun();
    sunNow = new Sun();

    moonHours = new MoonPosition[25];
    for (int i = 0; i < moonHours.length; i++) {
      moonHours[i] = new MoonPosition();
    }
    moonRise = new MoonPosition();
    moonSet = new MoonPosition();
    moonMid = new MoonPosition();
    moonNow = new MoonPosition();

    calcThread = new HandlerThread("MappingViewCalc");
    calcThread.start();
    calcHandler = new Handler(calcThread.getLooper());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // quitSafely lets messages that are already due run and then ends the looper; anything posted
    // to calcHandler after this does not run.
    calcThread.quitSafely();
  }

  /**
   * Circle bounds for the body; taking the absolute value keeps the rectangle ordered if size is
   * negative.
   */
  private void setSquareBounds(float x, float y, float size) {
    float r = size * usableWidth * scale / 2.0f;
    if (r < 0.0f) r = -r;
    arcRect.set(x - r, y - r, x + r, y + r);
  }

  /**
   * The horizontal half-width shrinks by |cos(angle)|. With a radius of 30, angle π/3 gives 15,
   * and angles near π/2 or 3π/2 give a near-vertical line.
   */
  private void setHorizontalBounds(float x, float y, float size, double angle) {
    float rh = size * usableWidth * scale / 2.0f;
    float rw = (float) Math.cos(angle) * rh;
    if (rw < 0.0f) rw = -rw;
    arcRect.set(x - rw, y - rh, x + rw, y + rh);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // While calcTask is refilling the pool, nothing is painted and no new pass is posted.
    if (calcPending) return;
    paint.setAntiAlias(true);
    paint.setStrokeWidth(0.0f);
    paint.setTextSize(textScale * 30.0f);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);

    // Sorts the markers of the last pass; the next pass refills the pool in this new order.
    Arrays.sort(markers, 0, markerCount);
    for (int i = 0; i < markerCount; i++) {
      if (markers[i].size == 99999) {
        continue;
      }
      switch (markers[i].type) {
        case 1:
          paint.setStrokeWidth(0.0f);
          paint.setColor(markers[i].color);
          // Hour label: a disc at 0.06 of size, with the hour text drawn over it in a separate
          // color.
          drawDisc(canvas, toScreenX(markers[i].x), toScreenY(markers[i].y), (float) (markers[i].size * 0.06f));
          paint.setColor(AppUtils.getColor(getContext(), R.color.plot_color_pale_3));
          drawLabel(canvas, markers[i].label, toScreenX(markers[i].x), toScreenY(markers[i].y));
          break;
        case 2:
          paint.setStrokeWidth(0.0f);
          paint.setColor(markers[i].color);
          drawDisc(canvas, toScreenX(markers[i].x), toScreenY(markers[i].y), (float) (markers[i].size * 0.02f));
          break;
        case 3:
          paint.setStrokeWidth(0.0f);
          paint.setColor(markers[i].color);
          drawDisc(canvas, toScreenX(markers[i].x), toScreenY(markers[i].y), (float) (markers[i].size * 0.02f));
          // The centre line is drawn twice, a 3-pixel translucent line under a 2-pixel line in the
          // marker's color, which gives it an outline.
          paint.setColor(Color.argb(0xc0, 0xb4, 0x00, 0x59));
          paint.setStrokeWidth(3.0f);
          canvas.drawLine(toScreenX(0.0), toScreenY(0.0), toScreenX(markers[i].x), toScreenY(markers[i].y), paint);
          paint.setColor(markers[i].color);
          paint.setStrokeWidth(2.0f);
          canvas.drawLine(toScreenX(0.0), toScreenY(0.0), toScreenX(markers[i].x), toScreenY(markers[i].y), paint);
          break;
        case 4:
          paint.setStrokeWidth(0.0f);
          paint.setColor(markers[i].color);
          drawDisc(canvas, toScreenX(markers[i].x), toScreenY(markers[i].y), (float) (markers[i].size * 0.06f));
          // Phase shading appears only in moon mode and only when the angle is nonzero. The path
          // is a half circle plus a half ellipse whose width comes from the angle. Path fills by
          // winding by default, so a half ellipse traced against the circle's direction cuts it
          // into a crescent (angle up to π/2, or above 3π/2), and one traced the same way adds to
          // it (between π/2 and 3π/2).
          if (!storage.getShowSun() && markers[i].angle != 0) {
            paint.setColor(AppUtils.getColor(getContext(), R.color.plot_color_highlight_light));
            arcPath.reset();
            setSquareBounds(toScreenX(markers[i].x), toScreenY(markers[i].y), (float) (markers[i].size * 0.06f));
            if (markers[i].angle <= Math.PI) {
              // Arc angles run clockwise from 3 o'clock, so a start of -90 with a sweep of 180
              // traces the right half from top to bottom.
              arcPath.addArc(arcRect, -90.0f, 180.0f);
              setHorizontalBounds(toScreenX(markers[i].x), toScreenY(markers[i].y), (float) (markers[i].size * 0.06f), markers[i].angle);
              if (markers[i].angle <= Math.PI / 2) {
                arcPath.addArc(arcRect, 90.0f, -180.0f);
              } else {
                arcPath.addArc(arcRect, 90.0f, 180.0f);
              }
            } else {
              // For angles above π, a start of 90 with a sweep of 180 traces the left half from
              // bottom to top.
              arcPath.addArc(arcRect, 90.0f, 180.0f);
              setHorizontalBounds(toScreenX(markers[i].x), toScreenY(markers[i].y), (float) (markers[i].size * 0.06f), markers[i].angle);
              if (markers[i].angle <= 3 * Math.PI / 2) {
                arcPath.addArc(arcRect, 270.0f, 180.0f);
              } else {
                arcPath.addArc(arcRect, 270.0f, -180.0f);
              }
            }
            canvas.drawPath(arcPath, paint);
          }
          paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
          drawLabel(canvas, markers[i].label, toScreenX(markers[i].x), toScreenY(markers[i].y));
          break;
      }
    }

    // Each completed draw schedules one recomputation. calcTask does not invalidate, so its result
    // shows at the next draw requested elsewhere.
    calcPending = true;
    calcHandler.post(calcTask);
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
    // Usable size excludes padding; both screen mappings and the disc radii scale by usableWidth.
    usableWidth = width - paddingLeft - paddingRight;
    usableHeight = height - paddingTop - paddingBottom;
    int densityDpi = getResources().getDisplayMetrics().densityDpi;
    scale = 0.95f;
    // Example: densityDpi 360 gives 360 × 7.165354330708662 / 360, about 7.17 pixels per degree.
    pixelsPerDegree = densityDpi * 7.165354330708662 / 360.0;
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (visibility == View.VISIBLE) {
      refresh();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (hasWindowFocus) {
      refresh();
    }
  }
}
