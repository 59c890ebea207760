/*
 * Builds the settings screen and computes the day's sun and moon rise and set times for the stored
 * location. onCreate may first restore the shared storage from preferences. It then wires each
 * switch and button to storage or to other activities, and runs computeSunTimes and
 * computeMoonTimes to fill the four result fields. It ends by formatting those fields, the
 * location, the time zone and a moon phase angle into the layout. Each rise/set pair comes from a
 * recursive bisection on the sign of a corrected altitude. searchSunRise or searchMoonRise
 * localises a sign change, then hands it to findSunCrossing or findMoonCrossing. onPause writes
 * the switch states and time zone ID back to preferences.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SettingActivity extends CustomActivity {

    /**
     * Assigned only from searchSunRise. It stays null when no crossing of that kind is found in
     * the day's span, and onCreate then shows a dash instead of a time.
     */
    private Date sunrise;           //日の出
    private Date sunset;            //日没
    /**
     * Same null rule as the sun pair, filled by searchMoonRise after computeMoonTimes resets both
     * to null.
     */
    private Date moonrise;          //月の出
    private Date moonset;           //月入

    /**
     * Taken from the launching intent's "cameraPos" extra (null if absent) and stored unchanged
     * into each bookmark the add button creates.
     */
    private CameraPosition cameraPosition;

    /**
     * Normal text colours of R.id.textView, captured once in onCreate and reused to restore a
     * label after it was greyed out as disabled.
     */
    private ColorStateList textColors;

    /**
     * Turns system bar and display cutout insets into margins on the content view, assuming its
     * layout params are MarginLayoutParams. Returning CONSUMED stops the insets from being
     * dispatched further down the hierarchy, so child views never pad for them a second time.
     */
    private static WindowInsetsCompat applyWindowInsets(final View view, final WindowInsetsCompat insets) {
        final Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = systemInsets.top;
        params.leftMargin = systemInsets.left;
        params.bottomMargin = systemInsets.bottom;
        params.rightMargin = systemInsets.right;
        view.setLayoutParams(params);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Finds moonrise and moonset within one local calendar day in storage's time zone: today, or
     * the stored date in date-time mode. lat and lng are in radians, as onCreate passes storage's
     * values, and setFromEquatorial takes longitude first.
     */
    public void computeMoonTimes(double lat, double lng) {
        // 月の出、月の入りの時刻を求める
        // 計算対象日の00:00:00(ローカルタイム)のDateを作成
        Calendar calendar;
        // The calendar is built in storage's time zone, so "the day" and its midnights are local
        // to that zone rather than to the device.
        calendar = Calendar.getInstance( storage.getTimeZone() );

        if( storage.getDateTime() ){
            calendar.setTime( storage.getCalendar() );                // 日時指定のモードでは日時を設定
        }
        int year = calendar.get(Calendar.YEAR);       // 年の取得
        int month = calendar.get(Calendar.MONTH);     // 月の取得  Jan=0 〜 Dec=11
        int day = calendar.get(Calendar.DATE);        // 日の取得

        // clear() zeroes every field, including milliseconds, which set(y, m, d, 0, 0, 0) does not
        // touch; without it date1 would carry the current millisecond offset.
        calendar.clear();
        calendar.set(year, month, day, 0, 0, 0);
        Date date1 = new Date();
        date1.setTime(calendar.getTimeInMillis());

        // 計算対象日の翌日の00:00:00(ローカルタイム)のDateを作成
        calendar.add(Calendar.DATE, +1);
        // Adding one calendar day gives the next local midnight, so the span is normally
        // 86,400,000 ms but shorter or longer by the zone's shift on a daylight-saving change day.
        Date date2 = new Date();
        date2.setTime(calendar.getTimeInMillis());

        // 計算対象日の00:00:00(ローカルタイム)の月の位置を求める
        MoonPosition mPos1 = new MoonPosition();
        // Every moon sample in this class runs this same call sequence and then subtracts
        // parallax. A change here must be repeated in findMoonCrossing and searchMoonRise, or
        // their sign tests would compare altitudes corrected in different ways.
        mPos1.computeMoonPosition(date1);
        mPos1.updatePosition(date1);
        mPos1.setFromEquatorial(lng, lat, date1);
        mPos1.altitude -= mPos1.parallax;                   // 視差移動補正

        // 計算対象日の翌日の00:00:00(ローカルタイム)の月の位置を求める
        MoonPosition mPos2 = new MoonPosition();
        mPos2.computeMoonPosition(date2);
        mPos2.updatePosition(date2);
        mPos2.setFromEquatorial(lng, lat, date2);
        mPos2.altitude -= mPos2.parallax;                   // 視差移動補正

        // 月の出・月の入の計算初期化
        moonrise = null;
        // Both fields are cleared first because searchMoonRise assigns a field only when it finds
        // that event, so a result from an earlier call would otherwise survive.
        moonset = null;

        // 月の出・月の入の計算
        searchMoonRise(date1, date2, mPos1, mPos2, lat, lng);
    }

    /**
     * Bisects [date1, date2], whose end altitudes must differ in sign, until the bracket is at
     * most 60,000 ms wide, and returns its midpoint. For a half-day bracket of 43,200,000 ms, ten
     * halvings reach 42,187 ms, so ten positions are computed and the answer lies within about 30
     * s of the sign change. The caller's mPos1 and mPos2 are the targets of copyFrom here.
     */
    public Date findMoonCrossing(Date date1, Date date2, MoonPosition mPos1, MoonPosition mPos2,
                                 double lat, double lng) {
        Date date3;
        MoonPosition mPos3 = new MoonPosition();

        long lowerMillis = date1.getTime();
        long upperMillis = date2.getTime();

        // 対象範囲を等分
        date3 = new Date();
        // Long division truncates, so the midpoint may land 1 ms early on an odd sum, which is
        // harmless at this resolution.
        date3.setTime((lowerMillis + upperMillis) / 2);

        // 絞り込み
        while (upperMillis - lowerMillis > 60 * 1000) {
            // date3での月の位置を求める
            mPos3.computeMoonPosition(date3);
            mPos3.updatePosition(date3);
            mPos3.setFromEquatorial(lng, lat, date3);
            mPos3.altitude -= mPos3.parallax;          // 視差移動補正

            // An exact zero ends the search at once and returns this sample's date instead of a
            // later midpoint.
            if (mPos3.altitude == 0) break;

            // Only the sign of mPos1's altitude matters: a matching sign means the crossing lies
            // after date3, so the lower bound moves up. A zero or opposite sign moves the upper
            // bound down.
            if (mPos3.altitude * mPos1.altitude > 0) {
                // date3からdate2の範囲に絞る
                lowerMillis = date3.getTime();
                // The copy keeps the lower-end sample's sign matching the new lower bound, so the
                // next sign test still compares against the bracket's real lower end.
                mPos1.copyFrom(mPos3);
            } else {
                // date1からdate3の範囲に絞る
                upperMillis = date3.getTime();
                mPos2.copyFrom(mPos3);
            }

            // 対象範囲を再び等分
            date3 = new Date();
            date3.setTime((lowerMillis + upperMillis) / 2);
        }

        // When the loop ends by width, date3 already holds the midpoint of the final bracket,
        // computed at the end of the last pass.
        return date3;
    }

    /**
     * Searches [date1, date2] for the moon's rise and set by splitting it in half at date3. When
     * the first half changes sign, the rise or set is read from which end is negative. When it
     * does not, only the half whose quarter point is nearer zero altitude is searched,
     * recursively. The recursion stops once the span drops below 60,000 ms; from a full day that
     * takes at most 11 nested calls. A span with no detected change leaves both fields untouched.
     */
    public void searchMoonRise(Date date1, Date date2, MoonPosition mPos1, MoonPosition mPos2,
                               double lat, double lng) {
        MoonPosition mPos3;
        Date date3;
        long lowerMillis = date1.getTime();
        long upperMillis = date2.getTime();

        // 60秒よりも上限と下限とが接近したら抜ける
        if (upperMillis - lowerMillis < 60 * 1000) return;

        // 対象範囲を等分
        date3 = new Date();
        // date3 splits the span; mPos3 computed here is shared as the inner end of both halves.
        date3.setTime((lowerMillis + upperMillis) / 2);

        // date3での月の位置を求める
        mPos3 = new MoonPosition();
        mPos3.computeMoonPosition(date3);
        mPos3.updatePosition(date3);
        mPos3.setFromEquatorial(lng, lat, date3);
        // The product test below needs mPos1 and mPos3 with opposite nonzero signs; an altitude of
        // exactly zero at date1 gives a zero product and falls to the else branch.
        mPos3.altitude -= mPos3.parallax;          // 視差移動補正

        // mPos1とmPos3との間で、高度がプラスからマイナス、もしくはマイナスからプラスに変化するかチェック
        if (mPos3.altitude * mPos1.altitude < 0) {
            // The second half holds the other event only where its ends differ in sign too.
            final boolean inSecondHalf = mPos3.altitude * mPos2.altitude < 0;
            // ここに来たという事はmPos1とmPos3の間でプラスからマイナス、もしくはマイナスからプラスの変化がある
            if (mPos1.altitude < 0) {
                // ここに来た場合は、mPos1からmPos3の間で月の出
                // date1からdate3の範囲を探索
                moonrise = findMoonCrossing(date1, date3, mPos1, mPos3, lat, lng);

                // date3からdate2の範囲を探索
                if (inSecondHalf) {
                    // Here mPos1 < 0 < mPos3, so the rise is in the first half, and a negative
                    // mPos2 means the moon sets again before date2.
                    moonset = findMoonCrossing(date3, date2, mPos3, mPos2, lat, lng);
                }
            } else {
                // ここに来た場合は、mPos1からmPos3の間で月の入
                // date3からdate2の範囲を探索
                if (inSecondHalf) {
                    // Here mPos1 > 0 > mPos3, so the first half holds the set, and a positive
                    // mPos2 means a rise follows in the second half. The rise is assigned first,
                    // but both searches are independent of each other apart from sharing mPos3.
                    moonrise = findMoonCrossing(date3, date2, mPos3, mPos2, lat, lng);
                }

                // date1からdate3の範囲を探索
                moonset = findMoonCrossing(date1, date3, mPos1, mPos3, lat, lng);
            }
        } else {
            // mPos1とmPos3との間では、高度がプラスからマイナス、もしくはマイナスからプラスに変化しない。

            // date1〜date3 の中間点で月の位置を求める
            MoonPosition tPos2 = new MoonPosition();
            // With no sign change in the first half, altitudes are sampled at the one-quarter and
            // three-quarter points to pick which half to search next.
            Date date = new Date();
            // Quarter point of the span. With lowerMillis = 0 and upperMillis = 86,400,000 this is
            // 21,600,000, six hours in; the one below is 64,800,000, eighteen hours in.
            date.setTime((lowerMillis + (lowerMillis + upperMillis) / 2) / 2);
            tPos2.computeMoonPosition(date);
            tPos2.updatePosition(date);
            tPos2.setFromEquatorial(lng, lat, date);
            tPos2.altitude -= tPos2.parallax;              // 視差移動補正

            // date3〜date2 の中間点で月の位置を求める
            MoonPosition tPos3 = new MoonPosition();
            date = new Date();
            // Three-quarter point: with lowerMillis = 0 and upperMillis = 86,400,000, (43,200,000
            // + 86,400,000) / 2 = 64,800,000.
            date.setTime(((lowerMillis + upperMillis) / 2 + upperMillis) / 2);
            tPos3.computeMoonPosition(date);
            tPos3.updatePosition(date);
            tPos3.setFromEquatorial(lng, lat, date);
            tPos3.altitude -= tPos3.parallax;              // 視差移動補正

            // Equal magnitudes send the search to the second half. Only one half is searched, so a
            // sign change in the other half is not examined at this level.
            if (Math.abs(tPos2.altitude) < Math.abs(tPos3.altitude)) {
                // 高度が0に近い側、date1からdate3の範囲で検索
                searchMoonRise(date1, date3, mPos1, mPos3, lat, lng);
            } else {
                // 高度が0に近い側、date3からdate2の範囲で検索
                searchMoonRise(date3, date2, mPos3, mPos2, lat, lng);
            }
        }
    }


    /**
     * Solar twin of computeMoonTimes: same day span in storage's time zone and same
     * split-and-bisect search. The corrected altitude is raised by a distance-dependent term
     * instead of lowered by parallax, and the results go to sunrise and sunset.
     */
    public void computeSunTimes(double lat, double lng) {
        // 日の出、日没の時刻を求める
        // 計算対象日の00:00:00(ローカルタイム)のDateを作成
        Calendar calendar;
        // The day is taken in storage's time zone, and in date-time mode it is the stored date's
        // day rather than today.
        calendar = Calendar.getInstance( storage.getTimeZone() );

        if( storage.getDateTime() ){
            calendar.setTime( storage.getCalendar() );                // 日時指定のモードでは日時を設定
        }
        int year = calendar.get(Calendar.YEAR);       // 年の取得
        int month = calendar.get(Calendar.MONTH);     // 月の取得  Jan=0 〜 Dec=11
        int day = calendar.get(Calendar.DATE);        // 日の取得

        // Clearing first makes milliseconds zero, so date1 is exactly local midnight.
        calendar.clear();
        calendar.set(year, month, day, 0, 0, 0);
        Date date1 = new Date();
        date1.setTime(calendar.getTimeInMillis());

        // 計算対象日の翌日の00:00:00(ローカルタイム)のDateを作成
        calendar.add(Calendar.DATE, +1);
        // Next local midnight, one calendar day later, which can be 23 or 25 hours away across a
        // daylight-saving change.
        Date date2 = new Date();
        date2.setTime(calendar.getTimeInMillis());

        // 計算対象日の00:00:00(ローカルタイム)の太陽の位置を求める
        Sun sunPos1 = new Sun();
        sunPos1.computeSunPosition(date1);
        sunPos1.updatePosition(date1);
        sunPos1.setFromEquatorial(lng, lat, date1);
        // This correction is added and shrinks as distanceAu grows. The same expression is used at
        // every sun sample, so the sign tests compare like with like.
        sunPos1.altitude += 0.004617289 / sunPos1.distanceAu;                   // 日出・日入りの補正

        // 計算対象日の翌日の00:00:00(ローカルタイム)の太陽の位置を求める
        Sun sunPos2 = new Sun();
        sunPos2.computeSunPosition(date2);
        sunPos2.updatePosition(date2);
        sunPos2.setFromEquatorial(lng, lat, date2);
        sunPos2.altitude += 0.004617289 / sunPos2.distanceAu;                   // 日出・日入りの補正

        // 日の出・日の入の計算初期化
        sunrise = null;
        // Reset so that an event not found this time reads as null instead of keeping an earlier
        // value.
        sunset = null;

        // 日の出・日の入の計算
        searchSunRise(date1, date2, sunPos1, sunPos2, lat, lng);
    }


    /**
     * Bisects a sign-changing bracket down to at most 60,000 ms and returns its midpoint, exactly
     * as findMoonCrossing does but with the solar correction. The caller's sunPos1 and sunPos2 are
     * the targets of copyFrom as the bracket narrows.
     */
    public Date findSunCrossing(Date date1, Date date2, Sun sunPos1, Sun sunPos2,
                                double lat, double lng) {
        Date date3;
        Sun sunPos3 = new Sun();

        long lowerMillis = date1.getTime();
        long upperMillis = date2.getTime();

        // 対象範囲を等分
        date3 = new Date();
        // First midpoint; the loop recomputes the position here and re-halves after each bound
        // moves.
        date3.setTime((lowerMillis + upperMillis) / 2);

        // 絞り込み
        while (upperMillis - lowerMillis > 60 * 1000) {
            // date3における太陽の位置を求める
            sunPos3.computeSunPosition(date3);
            sunPos3.updatePosition(date3);
            sunPos3.setFromEquatorial(lng, lat, date3);
            sunPos3.altitude += 0.004617289 / sunPos3.distanceAu;          // 日出・日入りの補正

            // A corrected altitude of exactly zero returns this sample's date at once.
            if (sunPos3.altitude == 0) break;

            // Positive product: the crossing lies after date3, so the lower bound and its sample
            // move up; otherwise the upper bound moves down.
            if (sunPos3.altitude * sunPos1.altitude > 0) {
                // date3からdate2の範囲に絞る
                lowerMillis = date3.getTime();
                // Keeps the lower sample in step with lowerMillis so the next sign comparison uses
                // the new lower end.
                sunPos1.copyFrom(sunPos3);
            } else {
                // date1からdate3の範囲に絞る
                upperMillis = date3.getTime();
                sunPos2.copyFrom(sunPos3);
            }

            // 対象範囲を再び等分
            date3 = new Date();
            date3.setTime((lowerMillis + upperMillis) / 2);
        }

        // The final midpoint, within about 30 s of the sign change once the bracket is at most
        // 60,000 ms wide.
        return date3;
    }


    /**
     * Locates sunrise and sunset in [date1, date2]. When the first half changes sign, a negative
     * start means a rise there and a positive start means a set. The second half is searched for
     * the other event only when its own ends differ in sign. With no change in the first half, the
     * function recurses into whichever half's quarter point is nearer the horizon, and stops once
     * the span falls below 60,000 ms.
     */
    public void searchSunRise(Date date1, Date date2, Sun sunPos1, Sun sunPos2,
                              double lat, double lng) {
        Sun sunPos3;
        Date date3;
        long lowerMillis = date1.getTime();
        long upperMillis = date2.getTime();

        // 60秒よりも上限と下限とが接近したら抜ける
        if (upperMillis - lowerMillis < 60 * 1000) return;

        // 対象範囲を等分
        date3 = new Date();
        // Midpoint split; sunPos3 becomes the shared inner end of both halves.
        date3.setTime((lowerMillis + upperMillis) / 2);

        // date3での太陽の位置を求める
        sunPos3 = new Sun();
        sunPos3.computeSunPosition(date3);
        sunPos3.updatePosition(date3);
        sunPos3.setFromEquatorial(lng, lat, date3);
        sunPos3.altitude += 0.004617289 / sunPos3.distanceAu;          // 日出・日入りの補正

        // sunPos1とsunPos3との間で、高度がプラスからマイナス、もしくはマイナスからプラスに変化するかチェック
        if (sunPos3.altitude * sunPos1.altitude < 0) {
            // The second half holds the other event only where its ends differ in sign too.
            final boolean inSecondHalf = sunPos3.altitude * sunPos2.altitude < 0;
            // ここに来たという事はsunPos1とsunPos3の間でプラスからマイナス、もしくはマイナスからプラスの変化がある
            if (sunPos1.altitude < 0) {
                // ここに来た場合は、sunPos1からsunPos3の間で日の出
                // date1からdate3の範囲を探索
                sunrise = findSunCrossing(date1, date3, sunPos1, sunPos3, lat, lng);

                // date3からdate2の範囲を探索
                if (inSecondHalf) {
                    // Reached when sunPos1 < 0 < sunPos3 and sunPos2 < 0: the sun rose in the
                    // first half and sets again in the second.
                    sunset = findSunCrossing(date3, date2, sunPos3, sunPos2, lat, lng);
                }
            } else {
                // ここに来た場合は、sunPos1からsunPos3の間で日の入
                // date3からdate2の範囲を探索
                if (inSecondHalf) {
                    // Reached when sunPos1 > 0 > sunPos3 and sunPos2 > 0: the set is in the first
                    // half and a rise follows before date2.
                    sunrise = findSunCrossing(date3, date2, sunPos3, sunPos2, lat, lng);
                }

                // date1からdate3の範囲を探索
                sunset = findSunCrossing(date1, date3, sunPos1, sunPos3, lat, lng);
            }
        } else {
            // sunPos1とsunPos3との間では、高度がプラスからマイナス、もしくはマイナスからプラスに変化しない。

            // date1〜date3 の中間点で太陽の位置を求める
            Sun tPos2 = new Sun();
            // No sign change between date1 and date3, so the two quarter points decide which half
            // to search next, as in searchMoonRise.
            Date date = new Date();
            date.setTime((lowerMillis + (lowerMillis + upperMillis) / 2) / 2);
            tPos2.computeSunPosition(date);
            tPos2.updatePosition(date);
            tPos2.setFromEquatorial(lng, lat, date);
            tPos2.altitude += 0.004617289 / tPos2.distanceAu;                // 日出・日入りの補正

            // date3〜date2 の中間点で太陽の位置を求める
            Sun tPos3 = new Sun();
            date = new Date();
            date.setTime(((lowerMillis + upperMillis) / 2 + upperMillis) / 2);
            tPos3.computeSunPosition(date);
            tPos3.updatePosition(date);
            tPos3.setFromEquatorial(lng, lat, date);
            tPos3.altitude += 0.004617289 / tPos3.distanceAu;              // 日出・日入りの補正

            // Smaller magnitude at the one-quarter point sends the search into the first half; a
            // tie goes to the second half.
            if (Math.abs(tPos2.altitude) < Math.abs(tPos3.altitude)) {
                // 高度が0に近い側、date1からdate3の範囲で検索
                searchSunRise(date1, date3, sunPos1, sunPos3, lat, lng);
            } else {
                // 高度が0に近い側、date3からdate2の範囲で検索
                searchSunRise(date3, date2, sunPos3, sunPos2, lat, lng);
            }
        }
    }


    /**
     * Starts the sun angles screen without waiting for a result.
     */
    public void openSunAngles(){
        Intent intent = new Intent( SettingActivity.this, SunAnglesActivity.class );
        startActivity( intent );
    }

    /**
     * Starts the sun path diagram screen without waiting for a result.
     */
    public void openSunPath(){
        Intent intent = new Intent( SettingActivity.this, SunPathDiagramActivity.class );
        startActivity( intent );
    }

    /**
     * Handles only request code 1, the bookmark list started from onCreate. Results for request
     * code 2, the moon calendar, pass through with no action here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == 1 ){
            // An OK result is forwarded unchanged to whatever started this activity, and this
            // screen closes with it.
            if( resultCode == RESULT_OK ){
                setResult(RESULT_OK, data);
                finish();
            } else {
                LinearLayout bookmarkButton = findViewById(R.id.bookmarkButton);
                // Otherwise the bookmark list is read again from preferences, so the button's
                // enabled state matches whatever is stored now.
                String json = prefs.getString("itemDataList", "");
                ArrayList<ItemData> oldItemList = gson.fromJson(json, new TypeToken<ArrayList<ItemData>>() {
                }.getType());

                // A missing key yields "", which Gson parses to null, so null and an empty list
                // both disable the button and grey its label.
                if( oldItemList == null ){
                    bookmarkButton.setEnabled(false);
                    ((TextView)findViewById(R.id.bookmarkButtonText)).setTextColor(AppUtils.getColor( SettingActivity.this, R.color.textDisabledColor ));
                } else {
                    if (oldItemList.size() == 0) {
                        bookmarkButton.setEnabled(false);
                        ((TextView)findViewById(R.id.bookmarkButtonText)).setTextColor(AppUtils.getColor(SettingActivity.this, R.color.textDisabledColor));
                    } else {
                        bookmarkButton.setEnabled(true);
                        ((TextView)findViewById(R.id.bookmarkButtonText)).setTextColor(textColors);
                    }
                }
            }
        }
    }

    /**
     * Restores storage from preferences when the activity is recreated and sets up the ad area,
     * the name search reward section and every switch and button. It then computes and shows the
     * day's sun and moon events, the date and a moon phase. Each switch gets setChecked before its
     * listener, so the initial state never fires a storage write.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_setting);

        // ルートビューを取得
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        // Margins from system bars are applied to the content view through applyWindowInsets
        // whenever insets are dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> applyWindowInsets(v, windowInsets));

        // Status bar icons are set dark in day mode and light in night mode, on API level R and
        // above only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // 画面全体のビューのコントローラを取得し、ステータスバーのアイコンの色を変更する
        WindowCompat.getInsetsController( getWindow(), getWindow().getDecorView() ).setAppearanceLightStatusBars( ! AppUtils.isNightMode( SettingActivity.this ) );
        }

        // A non-null bundle means the activity is being recreated, so storage is rebuilt from
        // preferences before anything reads it.
        if( savedInstanceState != null ){
            loadDefaultPosition( SettingActivity.this );
            // Coordinates are stored as raw long bits of radian doubles. loadDefaultPosition must
            // run first so defaultLat and defaultLng are ready as the fallback, which is converted
            // to radians.
            double lat = Double.longBitsToDouble(prefs.getLong("latitude", Double.doubleToRawLongBits(Math.toRadians(defaultLat))));
            double lng = Double.longBitsToDouble(prefs.getLong("longitude", Double.doubleToRawLongBits(Math.toRadians(defaultLng))));
            storage.setLatitude(lat);
            storage.setLongitude(lng);

            Date savedDate = new  Date();
            // With no saved value, the current time is used, and the four season calendars below
            // then fall back to this same instant.
            savedDate.setTime(prefs.getLong("calendar", savedDate.getTime()));
            storage.setCalendar(savedDate);
            // 未保存の場合は calendar の日時を使う
            Date summerDate = new  Date();
            summerDate.setTime(prefs.getLong("summerCalendar", savedDate.getTime()));
            storage.setSummerCalendar(summerDate);
            Date winterDate = new  Date();
            winterDate.setTime(prefs.getLong("winterCalendar", savedDate.getTime()));
            storage.setWinterCalendar(winterDate);
            Date springDate = new  Date();
            springDate.setTime(prefs.getLong("springCalendar", savedDate.getTime()));
            storage.setSpringCalendar(springDate);
            Date autumnDate = new  Date();
            autumnDate.setTime(prefs.getLong("autumnCalendar", savedDate.getTime()));
            storage.setAutumnCalendar(autumnDate);

            storage.setSensorAvailable( prefs.getBoolean("sensorAvailable", false) );
            storage.setDisableSleepMode( prefs.getBoolean("mDisableSleepMode", false) );

            String timezoneId;
            // An unsaved zone ID falls back to the device's default zone.
            timezoneId = prefs.getString("timezoneId", TimeZone.getDefault().getID() );
            storage.setTimeZone( TimeZone.getTimeZone( timezoneId ) );

            // mAzureMapCountryNum
            String json;
            json = prefs.getString("mAzureMapCountryNum", "");
            // An unsaved entry gives "", which Gson turns into null; it is replaced by an empty
            // map so later containsKey calls have a map to query.
            storage.mAzureMapCountryNum = gson.fromJson(json, new TypeToken<Map<String, Integer> >(){}.getType());
            if( storage.mAzureMapCountryNum == null ){
                storage.mAzureMapCountryNum = new HashMap<>();
            }
            // mAzureMapCountryDays
            json = prefs.getString("mAzureMapCountryDays", "");
            storage.mAzureMapCountryDays = gson.fromJson(json, new TypeToken<Map<String, Integer> >(){}.getType());
            if( storage.mAzureMapCountryDays == null ){
                storage.mAzureMapCountryDays = new HashMap<>();
            }

            storage.setNameSearch( prefs.getBoolean("mNameSearch", false) );
            storage.mNameSearchNum = prefs.getInt("mNameSearchNum", 0);

            long longValue;
            longValue = prefs.getLong("mNameSearchExpirationDate", 0);
            // A missing expiry defaults to 0 ms, the epoch, so now.after(...) is true and name
            // search counts as expired.
            storage.mNameSearchExpirationDate = new Date(longValue);

            storage.mCountryFromIp = prefs.getString("mCountryFromIp", "");

            // Selects which banner code path runs below; an unsaved value means ADCOMPANY_ADMOB.
            storage.AdCompany = prefs.getInt( "AdCompany", Storage.ADCOMPANY_ADMOB );
        }

        // getParcelableExtra returns null when the launching intent has no "cameraPos" extra.
        cameraPosition = getIntent().getParcelableExtra("cameraPos");

        // Only one banner type is created, chosen by AdCompany; any other value creates none.
        if( storage.AdCompany == Storage.ADCOMPANY_ADMOB ) {
            AdSize adSize = AppUtils.getAdSize( SettingActivity.this );
            createAdMobBanner(SettingActivity.this, AppUtils.getString(SettingActivity.this, R.string.banner_ad_unit_id), adSize);
        } else if( storage.AdCompany == Storage.ADCOMPANY_UNITYADS ){
            createUnityBanner( getString( R.string.unity_banner_ad_unit_id ) );
        }

        LinearLayout mainLayout = findViewById(R.id.ad_layout);
        // The ad list is rebuilt from storage each time, so views inflated by the layout or an
        // earlier pass are removed first.
        mainLayout.removeAllViews();
        for( int i = 0; i < storage.mAdsNum; ++i ) {
            LinearLayout adsItem = (LinearLayout) getLayoutInflater().inflate(R.layout.ads_view, null);

            // Keys are formatted with Locale.US so the index is written with ASCII digits on every
            // device locale, matching keys such as "ads_enable_0". Disabled entries are skipped
            // after inflation and never added.
            boolean flag_enable = storage.mAdsEnable.get( String.format(Locale.US, "ads_enable_%d",i ) );
            if( !flag_enable ){
                continue;
            }
            String strTitle;
            strTitle = storage.mAdsTitle.get( String.format(Locale.US, "ads_title_%d",i ) );
            TextView adsTitle = adsItem.findViewById(R.id.ads_title);
            adsTitle.setText(strTitle);

            // Captured as final so each row's click listener opens its own URL in a browser
            // through ACTION_VIEW.
            final String adUrl = storage.mAdsUrl.get( String.format(Locale.US, "ads_url_%d",i ) );
            adsItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ブラウザで開く場合
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(adUrl));
                    startActivity(intent);
                }
            });
            mainLayout.addView(adsItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ));
        }

        // Read before any label is greyed out, so it holds the normal colours used to re-enable
        // labels later.
        textColors = ((TextView)findViewById(R.id.textView)).getTextColors();

        Switch dateTimeSwitch;
        Switch localTimeSwitch;
        Switch enableSummerSwitch;
        Switch enableWinterSwitch;
        Switch enableARCameraSwitch;
        Switch disableSleepModeSwitch;
        Switch namesearchSwitch;

        dateTimeSwitch = findViewById(R.id.dateTimeSwitch);
        dateTimeSwitch.setTextColor( textColors );
        localTimeSwitch = findViewById(R.id.localTimeSwitch);
        localTimeSwitch.setTextColor( textColors );
        enableSummerSwitch = findViewById(R.id.enableSummer);
        enableSummerSwitch.setTextColor( textColors );
        enableWinterSwitch = findViewById(R.id.enableWinter);
        enableWinterSwitch.setTextColor( textColors );
        enableARCameraSwitch = findViewById(R.id.enableARCamera);
        enableARCameraSwitch.setTextColor( textColors );
        disableSleepModeSwitch = findViewById(R.id.disableSleepMode);
        disableSleepModeSwitch.setTextColor( textColors );

        namesearchSwitch = findViewById(R.id.namesearch);
        namesearchSwitch.setTextColor( textColors );
        // switchObj is the name search switch under a second local name; the listener below
        // receives its own parameter of the same name.
        Switch switchObj = namesearchSwitch;

        // リワード広告
        Date now = new Date();
        // An IP country of "JP" that is absent from mAzureMapCountryNum hides the reward section,
        // and the switch state is left as the layout sets it.
        if("JP".equals(storage.mCountryFromIp) && ! storage.mAzureMapCountryNum.containsKey(storage.mCountryFromIp)){
            // 日本で Azure Map の範囲外の場合
            findViewById(R.id.rewardedFrame).setVisibility(View.GONE);
        } else if( storage.mNameSearchNum <= 0 || now.after( storage.mNameSearchExpirationDate ) ){
            // With no uses left or the expiry passed, name search is forced off before the switch
            // is set, so the switch shows off.
            storage.setNameSearch(false);
            switchObj.setChecked( storage.getNameSearch() );
            if( storage.mAzureMapCountryNum.containsKey(storage.mCountryFromIp) ){
                // Azure Map の範囲内と確認された場合、リワード広告が未ロードなら非表示
                if( ( storage.AdCompany != Storage.ADCOMPANY_ADMOB || storage.mRewardedAd == null )
                        && (storage.AdCompany != Storage.ADCOMPANY_UNITYADS || !storage.isUnityAdsRewardedAdLoaded ) ) {
                    // The frame stays visible only when the active AdCompany has a loaded rewarded
                    // ad: AdMob with mRewardedAd set, or the UNITYADS value with
                    // isUnityAdsRewardedAdLoaded true.
                    findViewById(R.id.rewardedFrame).setVisibility(View.GONE);
                }
            } else {
                // Azure Map の範囲外のため非表示
                findViewById(R.id.rewardedFrame).setVisibility(View.GONE);
            }
        } else {
            // Uses remain and have not expired, so the switch simply mirrors the stored flag.
            switchObj.setChecked( storage.getNameSearch() );
        }

        // Attached after the initial setChecked calls above, so those calls do not trigger this
        // listener.
        switchObj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton switchObj, final boolean isChecked) {
                if( isChecked ){
                    // 使用回数が残っているか
                    Date now = new Date();
                    // Same quota test as above, repeated at toggle time because uses or expiry may
                    // have changed since the screen opened.
                    if( storage.mNameSearchNum <= 0 || now.after( storage.mNameSearchExpirationDate ) ){
                        // リワード広告を表示
                        showRewardDialog();
                    } else {
                        // Name search is turned on in storage only when uses remain; otherwise the
                        // reward dialog is shown and storage is left unchanged here.
                        storage.setNameSearch(true);
                    }
                } else {
                    storage.setNameSearch(false);
                }
            }
        });


        // The progress overlay starts hidden; only the local time switch shows it while a time
        // zone fetch is pending.
        findViewById(R.id.progressBarFrame).setVisibility( View.GONE );

        // These flags are loaded from preferences on every creation, not only on restore, and are
        // the values the switches below start from.
        storage.setDateTime( prefs.getBoolean( "dateTime", false ) );
        storage.setLocalTime( prefs.getBoolean( "mLocalTime", false ) );
        storage.setEnableSummer( prefs.getBoolean( "enableSummer", true ) );
        storage.setEnableWinter( prefs.getBoolean( "enableWinter", true ) );
        storage.setEnableARCamera( prefs.getBoolean( "enableARCamera", true ) );
        storage.setDisableSleepMode( prefs.getBoolean( "mDisableSleepMode", false ) );

        // ヘルプ画面へ。
        LinearLayout helpButton = findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelp();
            }
        });

        // Set before the listener is attached, so showing the stored value does not write it back.
        dateTimeSwitch.setChecked( storage.getDateTime() );
        dateTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( isChecked ){
                    // 日時指定スイッチオンの時
                    storage.setDateTime( true );
                } else {
                    // 日時指定スイッチオフの時
                    storage.setDateTime( false );
                }
            }
        });

        localTimeSwitch.setChecked( storage.getLocalTime() );
        localTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( isChecked ){
                    storage.setLocalTime( true );

                    long currentTime = new Date().getTime();
                    // A new lookup runs only when at least mGeonamesInterval seconds have passed
                    // since mLastGotTimeZoneTime; otherwise the cached ID from getTimeZoneId is
                    // used.
                    if( AppUtils.elapsedSeconds( storage.mLastGotTimeZoneTime, currentTime ) >= storage.mGeonamesInterval ) {
                        // TimeZoneの取得間隔を過ぎていたら再取得する。
                        findViewById( R.id.progressBarFrame ).setVisibility( View.VISIBLE );

                        // TimeZone を取得する。
                        final TimeZoneCallback callback = new TimeZoneCallback() {
                            @Override
                            public void onResult( String timezoneId ) {
                                findViewById( R.id.progressBarFrame ).setVisibility( View.GONE );
                            }
                        };

                        // The callback only hides the progress overlay, whatever zone ID it
                        // receives.
                        fetchTimeZone( callback );
                    } else {
                        // The cached zone is logged and applied to storage immediately.
                        String timezoneId = getTimeZoneId();
                        AppUtils.logToReport( "onCheckedChanged TimeZone.getTimeZone(timezoneId) " + TimeZone.getTimeZone( timezoneId ) + "\n");
                        storage.setTimeZone( TimeZone.getTimeZone( timezoneId ) );
                    }

                } else {
                    storage.setLocalTime( false );
                    // Turning local time off returns storage to the device's default zone, with
                    // the GMT+0:0 ID as the fallback when no default is returned.
                    if( TimeZone.getDefault() != null ){
                        storage.setTimeZone( TimeZone.getDefault() );
                    } else {
                        storage.setTimeZone( TimeZone.getTimeZone( "GMT+0:0" ) );
                    }
                }
            }
        });


        // Summer and winter switches only mirror their checked state into storage.
        enableSummerSwitch.setChecked( storage.getEnableSummer() );
        enableSummerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( isChecked ){
                    storage.setEnableSummer( true );
                } else {
                    storage.setEnableSummer( false );
                }
            }
        });
        enableWinterSwitch.setChecked( storage.getEnableWinter() );
        enableWinterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( isChecked ){
                    storage.setEnableWinter( true );
                } else {
                    storage.setEnableWinter( false );
                }
            }
        });

        // Without sensor support the AR switch is disabled, unchecked and greyed. No listener is
        // attached, so unchecking it leaves storage's EnableARCamera value unchanged.
        if( ! storage.getSensorAvailable() ){
            enableARCameraSwitch.setEnabled( false );
            enableARCameraSwitch.setChecked( false );
            enableARCameraSwitch.setTextColor( AppUtils.getColor( SettingActivity.this, R.color.textDisableButtonColor ) );

            SensorManager sensorManager = (SensorManager) SettingActivity.this.getSystemService(SENSOR_SERVICE);
            Sensor acceleSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // センサー機能が無い端末
            StringBuffer notAvailableMessage = new StringBuffer();

            notAvailableMessage.append( getString( R.string.ar_camera_description ) );
            notAvailableMessage.append( "\n" );
            // Each sensor the default SensorManager lacks adds its message. A space separates the
            // two messages only when both are missing.
            if (acceleSensor == null) {
                notAvailableMessage.append(getString(R.string.accele_sensor_not_available));
            }
            if (magneticSensor == null) {
                if (acceleSensor == null) {
                    notAvailableMessage.append(" ");
                }
                notAvailableMessage.append(getString(R.string.magnetic_sensor_not_available));
            }
            enableARCameraSwitch.setText( notAvailableMessage.toString() );

        } else {
            // With sensors present, the switch mirrors and updates storage, and its text is the
            // description plus the AR mode entry line.
            enableARCameraSwitch.setChecked(storage.getEnableARCamera());
            enableARCameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        storage.setEnableARCamera(true);
                    } else {
                        storage.setEnableARCamera(false);
                    }
                }
            });
            enableARCameraSwitch.setText( new StringBuffer().append(getString(R.string.ar_camera_description)).append("\n").append(getString(R.string.start_page_enter_ar_camera_mode)).toString() );
        }

        // Keep screen on is applied to this window immediately when toggled, besides being stored
        // for persistence in onPause.
        disableSleepModeSwitch.setChecked( storage.getDisableSleepMode() );
        disableSleepModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( isChecked ){
                    storage.setDisableSleepMode( true );
                    // 画面点灯
                    getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                } else {
                    storage.setDisableSleepMode( false );
                    // 画面消灯(一定時間後)
                    getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                }
            }
        });

        LinearLayout sunAnglesButton = findViewById( R.id.sunAnglesButton );
        sunAnglesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSunAngles();
            }
        });

        LinearLayout sunPathButton = findViewById( R.id.sunPathButton );
        sunPathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSunPath();
            }
        });

        LinearLayout moonCalendarButton = findViewById( R.id.moonCalendarButton );
        moonCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent( SettingActivity.this, MoonCalendarActivity.class );
                // Request code 2 has no branch in onActivityResult, so nothing comes back from the
                // moon calendar.
                startActivityForResult( intent, 2 );

            }
        });

        // マーケットへのリンク
        LinearLayout mystoreButton = findViewById( R.id.mystoreButton );
        mystoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openMarket();

            }
        });


        // フィードバック
        LinearLayout feedbackButton = findViewById( R.id.feedbackButton );
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendFeedback();

            }
        });


        // ブックマークリストを開く
        LinearLayout bookmarkButton = findViewById( R.id.bookmarkButton );
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent( SettingActivity.this, BookmarkActivity.class );
                // Request code 1 is the one onActivityResult matches to refresh or forward the
                // bookmark result.
                startActivityForResult( intent, 1 );

            }
        });


        LinearLayout bookmarkAddButton = findViewById( R.id.bookmarkAddButton );
        bookmarkAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 現在の時間と位置を取得
                Calendar calendar = Calendar.getInstance();
                // The label uses the device's default time zone through Calendar.getInstance(),
                // not storage's zone.
                String currentDateTime = DateUtils.formatDateTime( SettingActivity.this, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                // Pairs that label with the camera position received from the intent.
                ItemData bookmarkItem = new ItemData( currentDateTime, cameraPosition  );

                // ブックマークリストを読み込み
                String json = prefs.getString("itemDataList", "");
                // Read, append, write: the whole list is parsed from JSON, one item is added and
                // the full list is saved back under the same key.
                ArrayList<ItemData> oldItemList = gson.fromJson(json, new TypeToken<ArrayList<ItemData>>() {
                }.getType());

                if (oldItemList == null) {
                    oldItemList = new ArrayList<>();
                }

                // 現在の地点を追加
                oldItemList.add( bookmarkItem );

                // 保存
                SharedPreferences.Editor editor = prefs.edit();
                // apply() queues the write asynchronously, so an immediate re-read on this thread
                // still sees the in-memory value.
                editor.putString("itemDataList", gson.toJson(oldItemList));
                editor.apply();

                Toast toast = Toast.makeText( SettingActivity.this, getString( R.string.register_point ), Toast.LENGTH_LONG );
                Resources resources = getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                // Offset is 25 dp converted to pixels, e.g. 50 px at density 2.0.
                toast.setGravity( Gravity.TOP, 0, (int) (metrics.density * 25.0F) );  // 上辺に詰めて表示
                toast.show();

                // Having just added one item, the list size is at least 1 here, so this always
                // takes the enabling branch.
                if( oldItemList.size() == 0 ) {
                    bookmarkButton.setEnabled(false);
                    ((TextView)findViewById(R.id.bookmarkButtonText)).setTextColor(AppUtils.getColor( SettingActivity.this, R.color.textDisabledColor ));
                } else {
                    bookmarkButton.setEnabled(true);
                    ((TextView)findViewById(R.id.bookmarkButtonText)).setTextColor(textColors);
                }
            }
        });

        // 初期状態でボタンが利用可能か確認する
        String json = prefs.getString("itemDataList", "");
        // Initial button state follows the same rule as onActivityResult: null or empty disables
        // it.
        ArrayList<ItemData> oldItemList = gson.fromJson(json, new TypeToken<ArrayList<ItemData>>() {
        }.getType());

        if( oldItemList == null ){
            bookmarkButton.setEnabled(false);
            ((TextView)findViewById(R.id.bookmarkButtonText)).setTextColor(AppUtils.getColor( SettingActivity.this, R.color.textDisabledColor ));
        } else {
            if (oldItemList.size() == 0) {
                bookmarkButton.setEnabled(false);
                ((TextView)findViewById(R.id.bookmarkButtonText)).setTextColor(AppUtils.getColor(SettingActivity.this, R.color.textDisabledColor));
            } else {
                bookmarkButton.setEnabled(true);
                ((TextView)findViewById(R.id.bookmarkButtonText)).setTextColor(textColors);
            }
        }


        double latitude;
        double longitude;
        // Storage coordinates are in radians; they are converted to degrees only for logging and
        // display.
        latitude = storage.getLatitude();
        longitude = storage.getLongitude();

        /* 日の出、日の入りの計算結果を抽出する */
        computeSunTimes(latitude, longitude);

        // Logged in degrees; the times are logged only when both events of a pair were found.
        LogUtil.logWarning("check1", "latitude " + Math.toDegrees(latitude) + " longitude " + Math.toDegrees(longitude));
        if (sunrise != null && sunset != null) {
            LogUtil.logWarning("check1", "sunrise " + sunrise.toString() + " sunset " + sunset.toString());
        }

        /* 月の出、月の入りの計算結果を抽出する */
        computeMoonTimes(latitude, longitude);

        if (moonrise != null && moonset != null) {
            LogUtil.logWarning("check1", "moonrise " + moonrise.toString() + " moonset " + moonset.toString());
        }

        ((TextView) findViewById(R.id.latitude)).setText(getString(R.string.latitude) + " " + Math.toDegrees(latitude));
        ((TextView) findViewById(R.id.longitude)).setText(getString(R.string.longitude) + " " + Math.toDegrees(longitude));
        ((TextView) findViewById(R.id.timezone)).setText("TimeZone " + storage.getTimeZone().getID());

        // FULL date style in storage's zone, so the shown date matches the day the rise/set search
        // used.
        DateFormat dateFormat;
        dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        dateFormat.setTimeZone( storage.getTimeZone() );

        Date targetDate;
        targetDate = new Date();

        // In date-time mode the stored instant replaces now for the date label and the phase
        // computation.
        if (storage.getDateTime()) {
            targetDate = storage.getCalendar();
        }

        CelestialObjects mCelestialObjects = new CelestialObjects(this);
        double sunLongitude;

        // 進角計算
        mCelestialObjects.sunOrbit.computePosition(targetDate);
        // The sun's longitude points opposite the sunOrbit position vector, since all three
        // parts are negated.
        sunLongitude = Math.atan2(-mCelestialObjects.sunOrbit.posY, -mCelestialObjects.sunOrbit.posX);
        // If the negated vector points straight up, atan2 of the horizontal parts is undefined in
        // direction, so longitude is forced to 0.
        if (Math.atan2(-mCelestialObjects.sunOrbit.posZ, Math.sqrt(Math.pow(-mCelestialObjects.sunOrbit.posX, 2) + Math.pow(-mCelestialObjects.sunOrbit.posY, 2))) == Math.PI / 2) {
            // 真上を向く場合は特例的に経度を0とする。
            sunLongitude = 0;
        }

        // The moon's angle is computed for the same target date using the sunOrbit state just set.
        mCelestialObjects.moon.computeAngle(targetDate, mCelestialObjects.sunOrbit);

        double phaseAngle;
        phaseAngle = mCelestialObjects.moon.angle;
        // Phase is the moon's angle minus the sun's longitude, both in radians.
        phaseAngle -= sunLongitude;

        // 0〜360度の範囲に収める
        if (phaseAngle > Math.PI * 2) {
            // Only one 2π is removed from a large value; the loop below adds 2π until the value is
            // non-negative. For example, moon angle 1.0 and sun longitude 3.0 give −2.0, which
            // becomes about 4.283.
            phaseAngle -= Math.PI * 2;
        }
        while (phaseAngle < 0) {
            phaseAngle += Math.PI * 2;
        }

        MoonPhaseView moonPhaseView = findViewById( R.id.moon );
        // The view receives the normalised phase in radians.
        moonPhaseView.setBeta( phaseAngle );

        // The calendar is reused only to pass instants to the formatters; each setTime replaces
        // its previous value.
        Calendar calendar = Calendar.getInstance(storage.getTimeZone());
        calendar.setTime( targetDate );
        ((TextView)findViewById( R.id.dateTextView )).setText( dateFormat.format( calendar.getTime() ) );

        DateFormat timeFormat;
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Because this formatter uses storage's zone, each event time is shown as a clock time in
        // the zone whose day was searched.
        timeFormat.setTimeZone( storage.getTimeZone() );                            // 表示する時間は設定されたタイムゾーンの時間

        // A null field means no crossing was found that day, shown as a dash.
        if( sunrise != null ){
            calendar.setTime( sunrise );
            ((TextView) findViewById(R.id.sunrisePointTime)).setText(timeFormat.format(calendar.getTime()));
        } else {
            ((TextView) findViewById(R.id.sunrisePointTime)).setText("－");
        }
        if( sunset != null ){
            calendar.setTime( sunset );
            ((TextView) findViewById(R.id.sunsetPointTime)).setText(timeFormat.format(calendar.getTime()));
        } else {
            ((TextView) findViewById(R.id.sunsetPointTime)).setText("－");
        }
        if( moonrise != null ){
            calendar.setTime( moonrise );
            ((TextView) findViewById(R.id.moonrisePointTime)).setText(timeFormat.format(calendar.getTime()));
        } else {
            ((TextView) findViewById(R.id.moonrisePointTime)).setText("－");
        }
        if( moonset != null ){
            calendar.setTime( moonset );
            ((TextView) findViewById(R.id.moonsetPointTime)).setText(timeFormat.format(calendar.getTime()));
        } else {
            ((TextView) findViewById(R.id.moonsetPointTime)).setText("－");
        }

    }


    /**
     * Persists the switch flags and the current time zone ID whenever the screen leaves the
     * foreground. The location and season calendars read in onCreate are not written here.
     */
    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean( "mNameSearch", storage.getNameSearch() );

        editor.putBoolean( "dateTime", storage.getDateTime() );
        editor.putBoolean( "mLocalTime", storage.getLocalTime() );
        editor.putBoolean( "enableSummer", storage.getEnableSummer() );
        editor.putBoolean( "enableWinter", storage.getEnableWinter() );
        editor.putBoolean( "enableARCamera", storage.getEnableARCamera() );
        editor.putBoolean( "mDisableSleepMode", storage.getDisableSleepMode() );

        // Saving the ID lets the recreation branch of onCreate rebuild the same zone through
        // TimeZone.getTimeZone.
        editor.putString( "timezoneId", storage.getTimeZone().getID() );

        editor.apply();
    }
}
