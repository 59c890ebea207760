/*
 * Shows one month as a Sunday-first grid in which every day carries a drawn moon phase, and lets
 * the user move between months. onCreate pins the shared calendar field to day 1 at 12:00 and
 * wires the month buttons, the title's date picker and horizontal flings. Each of these changes
 * the calendar and then calls refreshCalendar, which rebuilds the whole grid. For each day,
 * refreshCalendar asks getMoonPhase for the moon-minus-sun longitude angle and hands it to a
 * MoonPhaseView.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdSize;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MoonCalendarActivity extends CustomActivity {

    /**
     * Month currently shown, in the storage time zone. It is kept on day 1 so that refreshCalendar
     * can read the month's first weekday straight from it.
     */
    Calendar calendar;

    private GestureDetector gestureDetector;
    private CelestialObjects moonCalculator;

    /**
     * Turns the system-bar and display-cutout insets into margins on the content view, so the
     * layout stays clear of them. Returning CONSUMED stops the insets from being passed on to
     * child views.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)v.getLayoutParams();

        marginLayoutParams.topMargin = inset.top;
        marginLayoutParams.leftMargin = inset.left;
        marginLayoutParams.bottomMargin = inset.bottom;
        marginLayoutParams.rightMargin = inset.right;

        v.setLayoutParams(marginLayoutParams);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Returns the moon's longitude minus the sun's longitude in radians, brought up into [0, 2π).
     * Example: moon 0.5 and sun 6.0 give -5.5; adding 2π once gives about 0.783.
     */
    public double getMoonPhase(Date targetTime) {
        // 地心と太陽・月の位置関係を計算する（MoonCalendarActivity用）
        moonCalculator.sunOrbit.computePosition(targetTime);
        // computePosition must run before posX, posY and posZ are read. It must also run before
        // computeMoonPosition, which is passed this same sunOrbit.
        PlanetOrbit sunOrbit = moonCalculator.sunOrbit;

        // The sun's direction is taken as the negated orbit position.
        double sunX = -sunOrbit.posX;
        double sunY = -sunOrbit.posY;
        double sunZ = -sunOrbit.posZ;
        double sunXYDistance = Math.sqrt(Math.pow(sunX, 2.0) + Math.pow(sunY, 2.0));

        // sunLatitude is the elevation of that vector above the x-y plane. sunLongitude, the angle
        // in that plane, is the only one of the two that feeds beta.
        double sunLatitude = Math.atan2(sunZ, sunXYDistance);
        double sunLongitude;
        if (sunLatitude == Math.PI / 2) {
            sunLongitude = 0.0;
        } else {
            sunLongitude = Math.atan2(sunY, sunX); // 太陽のLongitude(ラジアン)
        }
        // Fills moon.longitude for the same instant, using the sun orbit computed just above.
        moonCalculator.moon.computeMoonPosition(targetTime, moonCalculator.sunOrbit);

        // Two longitudes in [-π, π] can differ by as little as -2π, so the while loop below adds
        // 2π until beta is no longer negative.
        double beta = moonCalculator.moon.longitude - sunLongitude;
        if (beta > 2 * Math.PI) {
            beta = beta - 2 * Math.PI;
        }
        while (beta < 0.0) {
            beta = beta + 2 * Math.PI;
        }
        // 月の満欠け計算位相値（ラジアン）
        return beta;
    }

    /**
     * Compares the fields of day, in its own time zone, with today's date in the storage time
     * zone.
     */
    public boolean isToday(Calendar day){
        Calendar today = Calendar.getInstance(storage.getTimeZone());
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                day.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                day.get(Calendar.DATE) == today.get(Calendar.DATE);
    }

    /**
     * Rebuilds the header buttons, the weekday row and a 6×7 day grid from calendar. It expects
     * calendar to sit on day 1 of the month. It walks a clone, so calendar itself is not moved.
     */
    public void refreshCalendar(){
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] monthNames = dfs.getShortMonths();
        // The previous-month label wraps around: January (0) becomes -1, and adding 12 gives 11,
        // December.
        int i = calendar.get(Calendar.MONTH);
        Button btnMonthMinus = findViewById(R.id.btn_month_prev);
        i-=1;
        if(i<0){
            i+=12;
        }
        btnMonthMinus.setText(String.format("< %s", monthNames[i]));
        Button btnTitle = findViewById(R.id.btn_title);
        String formattedDate = DateUtils.formatDateTime(this, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
        btnTitle.setText(formattedDate);

        i = calendar.get(Calendar.MONTH);
        Button btnMonthPlus = findViewById(R.id.btn_month_next);
        i+=1;
        if(i>11){
            i-=12;
        }

        btnMonthPlus.setText(String.format("%s >", monthNames[i]));

        // getShortWeekdays is indexed by Calendar.SUNDAY through Calendar.SATURDAY (1 to 7), so
        // the header starts on Sunday. This matches the dayMin offset below.
        String[] dayNamesShort = dfs.getShortWeekdays();
        LinearLayout dayTitleLayout = findViewById(R.id.dayTitleLayout);
        dayTitleLayout.removeAllViews();
        for(i=1;i<=7;i++){
            RelativeLayout dayTitleCell = new RelativeLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            dayTitleCell.setLayoutParams(lp);
            dayTitleLayout.addView(dayTitleCell);

            TextView dayTitle = new TextView(this);
            dayTitle.setText(dayNamesShort[i]);
            dayTitle.setTextColor(AppUtils.getColor(this, R.color.textColor));
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
            dayTitle.setLayoutParams(lp2);
            dayTitleCell.addView(dayTitle);
        }

        Calendar tempCalendar = (Calendar)calendar.clone();
        // dayMin is the number of blank cells before day 1. Sunday (1) gives 0, and Wednesday (4)
        // gives 3.
        int dayMin = tempCalendar.get(Calendar.DAY_OF_WEEK) -1;
        int dayMax = tempCalendar.getActualMaximum(Calendar.DATE);
        // dayOffset is the index one past the month's last cell. Example: a 31-day month starting
        // on Wednesday fills cells 3 to 33, and dayOffset is 34.
        int dayOffset = dayMin + dayMax;
        int dayCount = 0;
        LinearLayout calendarLayout = findViewById(R.id.calendarLayout);
        calendarLayout.removeAllViews();
        // Six rows of 7 cells are enough for any month: at worst dayMin is 6 and the month has 31
        // days, giving 37 cells, which is more than 35.
        for(i=0;i<6;i++){
            LinearLayout weekLayout = new LinearLayout(this);
            weekLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1.0f);
            weekLayout.setLayoutParams(lp);
            calendarLayout.addView(weekLayout);

            // A divider goes above a row only if that row holds at least one day. In the example
            // above, row 5 starts at cell 35, which is not below 34, so it gets no divider.
            if(dayCount < dayOffset) {
                View hr = new View(this);
                hr.setBackgroundColor(AppUtils.getColor(this, R.color.divider_color));
                hr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                calendarLayout.addView(hr);
            }
            for(int j=0;j<7;j++){
                // Cells before dayMin and from dayOffset on get an empty View with the same
                // weight, so the columns stay aligned.
                if(dayMin <= dayCount && dayCount < dayOffset){
                    LinearLayout dayLayout = new LinearLayout(this);
                    dayLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    dayLayout.setLayoutParams(lp2);
                    weekLayout.addView(dayLayout);

                    TextView dayTitle = new TextView(this);
                    dayTitle.setGravity(Gravity.CENTER);
                    dayTitle.setText(String.format("%d", tempCalendar.get(Calendar.DAY_OF_MONTH)));
                    dayTitle.setTextColor(AppUtils.getColor(this, R.color.textColor));
                    // For today, the colors are inverted: the background takes the opaque text
                    // color and the text switches to colorHeader.
                    if(isToday(tempCalendar)){
                        int c = dayTitle.getCurrentTextColor();
                        dayTitle.setBackgroundColor(Color.rgb(Color.red(c), Color.green(c), Color.blue(c)));
                        dayTitle.setTextColor(AppUtils.getColor(this, R.color.colorHeader));
                    }
                    dayTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    dayLayout.addView(dayTitle);

                    // tempCalendar keeps calendar's 12:00 time, so each day's phase is taken at
                    // noon in the storage time zone.
                    double beta = getMoonPhase(tempCalendar.getTime());

                    // ここでカスタムViewを月をのせる
                    MoonPhaseView moonPhaseView = new MoonPhaseView(this);
                    moonPhaseView.setBeta(beta);

                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1.0f);
                    moonPhaseView.setLayoutParams(lp3);
                    dayLayout.addView(moonPhaseView);

                    // Moves the clone to the next date, so the next filled cell shows the
                    // following day.
                    tempCalendar.add(Calendar.DAY_OF_MONTH, 1);
                }else{
                    View dayCell = new View(this);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    dayCell.setLayoutParams(lp2);
                    weekLayout.addView(dayCell);
                }
                dayCount++;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the first refreshCalendar, because getMoonPhase reads its sunOrbit and
        // moon.
        moonCalculator = new CelestialObjects(this);

        setContentView(R.layout.moonmonthactivity);
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (v, insets) ->
                MoonCalendarActivity.applyWindowInsets(v,insets));

        // ステータスバーをライトテーマにする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            boolean is_nightMode = AppUtils.isNightMode(this);
            wic.setAppearanceLightStatusBars(!is_nightMode);
        }

        // After recreation, the time zone and ad provider are read back from prefs into storage
        // before anything reads them.
        if(savedInstanceState != null){
            String timezoneId = prefs.getString("timezoneId", TimeZone.getDefault().getID());
            storage.setTimeZone(TimeZone.getTimeZone(timezoneId));
            storage.AdCompany = prefs.getInt("AdCompany", Storage.ADCOMPANY_ADMOB);
        }

        // Only two providers are handled. Any other value shows no banner.
        int AdCompany = storage.AdCompany;
        if(AdCompany == Storage.ADCOMPANY_ADMOB) {
            AdSize adSize = AppUtils.getAdSize(this);
            createAdMobBanner(this,
                    AppUtils.getString(this, R.string.ad_mob_ad_unit_id),
                    adSize);
        }else if(AdCompany == Storage.ADCOMPANY_UNITYADS){
            // UnityAdsバナー広告
            String __adUnityPlacementId = getString(R.string.unity_ad_placement_id); // プレースメントID
            createUnityBanner(__adUnityPlacementId);
        }

        // Starts from now, or from storage's chosen date when storage.getDateTime() is true. It is
        // then pinned to day 1 at 12:00, and refreshCalendar depends on that.
        calendar = Calendar.getInstance(storage.getTimeZone());
        if(storage.getDateTime()){
            Date currentTime = storage.getCalendar();
            calendar.setTime(currentTime);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        calendar.set(year, month, 1, 12, 0);

        Button btnMonthMinus = findViewById(R.id.btn_month_prev);
        btnMonthMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled for 400 ms so rapid taps cannot stack several month
                // changes.
                btnMonthMinus.setEnabled(false);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnMonthMinus.setEnabled(true);
                    }
                },400);

                // Adding a month to day 1 stays on day 1, so no end-of-month clamping can happen
                // here.
                calendar.add(Calendar.MONTH, -1);

                refreshCalendar();
            }
        });

        Button btnMonthPlus = findViewById(R.id.btn_month_next);
        btnMonthPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMonthPlus.setEnabled(false);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnMonthPlus.setEnabled(true);
                    }
                },400);

                calendar.add(Calendar.MONTH, 1);

                refreshCalendar();
            }
        });

        Button btnTitle = findViewById(R.id.btn_title);
        btnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnTitle.setEnabled(false);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnTitle.setEnabled(true);
                    }
                },400);

                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog;

                // Any night-mode value other than NIGHT_NO, including undefined, gets the dark
                // picker theme.
                int flags = getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
                if (flags != Configuration.UI_MODE_NIGHT_NO) {
                    datePickerDialog = new DatePickerDialog(
                            MoonCalendarActivity.this,
                            AlertDialog.THEME_HOLO_DARK,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // The picked day is ignored. The calendar goes to day 1 of the
                                    // chosen month, keeps its hour and minute (12:00 from
                                    // onCreate), and has its seconds cleared.
                                    calendar.set(year, monthOfYear, 1, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);
                                    refreshCalendar();
                                }
                            }, mYear, mMonth, mDay);
                } else {
                    datePickerDialog = new DatePickerDialog(
                            MoonCalendarActivity.this,
                            AlertDialog.THEME_HOLO_LIGHT,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    calendar.set(year, monthOfYear, 1, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);
                                    refreshCalendar();
                                }
                            }, mYear, mMonth, mDay);
                }

                // Limits the picker to 1900-01-01 through 2099-12-31 in the storage time zone.
                DatePicker datePicker = datePickerDialog.getDatePicker();
                Calendar maxDate = Calendar.getInstance(storage.getTimeZone());
                maxDate.set(2099, Calendar.DECEMBER, 31);
                datePicker.setMaxDate(maxDate.getTimeInMillis());
                Calendar minDate = Calendar.getInstance(storage.getTimeZone());
                minDate.set(1900, Calendar.JANUARY, 1);
                datePicker.setMinDate(minDate.getTimeInMillis());
                // Sets the selection again after the bounds change, so the picker shows the
                // current month's date.
                datePickerDialog.updateDate(mYear, mMonth, mDay);

                datePickerDialog.show();
            }
        });

        // Horizontal flings page between months. Double taps are taken and ignored.
        gestureDetector =
                new GestureDetector(this,
                        new GestureDetector.SimpleOnGestureListener(){
                            // Returning true from onDown lets the detector receive the rest of the
                            // gesture, which onFling needs.
                            @Override
                    public boolean onDown(MotionEvent event) {
                        // onDownメソッドでtrueを返す
                        return true;
                    }
                    @Override
                    public void onLongPress(MotionEvent event){
                        super.onLongPress(event);
                    }
                    @Override
                    public boolean onDoubleTapEvent(MotionEvent event){
                        // 何もしない
                        return true;
                    }
                    @Override
                    public boolean onDoubleTap(MotionEvent event){
                        // 何もしない
                        return true;
                    }
                    @Override
                            public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float x, float y) {
                                // A rightward fling (dx > 0) goes to the previous month. A
                                // leftward fling, or dx of exactly 0, goes to the next month.
                                double dx = motionEvent2.getX() - motionEvent1.getX();
                                if (dx > 0) {
                                    calendar.add(Calendar.MONTH, -1);

                                    refreshCalendar();
                                } else {
                                    calendar.add(Calendar.MONTH, 1);

                                    refreshCalendar();
                                }
                                return true;
                            }
                        });

        refreshCalendar();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // ジェスチャー用
        if (gestureDetector != null) {
            // Touches not taken by child views reach the detector here. Before onCreate sets it,
            // false is returned.
            return gestureDetector.onTouchEvent(event);
        }
        return false;
    }
}
