/*
 * Base activity that the app's screens extend. It sets up shared services, ad helpers and
 * time-zone helpers around one Storage singleton and a private "DataSave" preferences file.
 * onCreate must run first, because it creates the analytics, storage, prefs, main-thread handler
 * and HTTP client that the other methods use. fetchTimeZone asks a remote service over OkHttp,
 * falls back to the offline longitude estimate in getTimeZoneId, stores the result in Storage and
 * passes it to a TimeZoneCallback. The rewarded-ad flow runs from showRewardDialog to
 * showRewardedAd to grantRewardedAccess, and each path ends by resyncing the name-search switch,
 * while onStop writes the daily counters back to prefs.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every subclass layout needs a TouchCounterLayout with id adFrameLayout, because onStop reads its
 * touch data; createUnityBanner also needs that view to be a CustomAdaptiveRelativeLayout.
 */
public abstract class CustomActivity extends AppCompatActivity {

    /**
     * Shared Storage singleton, set in onCreate; the ad, reward and time-zone code all read and
     * write their state here.
     */
    protected Storage storage;
    /**
     * Private "DataSave" preferences, opened in onCreate; holds the counters saved by onStop and
     * the reward quota saved by grantRewardedAccess.
     */
    protected SharedPreferences prefs;
    /**
     * Filled by loadDefaultPosition from a locale-specific string resource.
     */
    protected double defaultLat;
    protected double defaultLng;
    protected FirebaseAnalytics analytics;
    /**
     * Main-looper handler; fetchTimeZone posts its OkHttp results through it so the callback runs
     * on the UI thread.
     */
    protected Handler handler;
    /**
     * Built once per activity in onCreate by AppUtils.createHttpClient; only fetchTimeZone uses
     * it.
     */
    private OkHttpClient client;
    protected Gson gson = new Gson();

    static {
        // Loads native-lib when the class is first initialised, before any of the native methods
        // below can be called.
        System.loadLibrary("native-lib");
    }

    /**
     * Receives the chosen zone id from fetchTimeZone, either an id from the remote service or a
     * "GMT+n"/"GMT-n" estimate.
     */
    public interface TimeZoneCallback {
        void onResult(String timeZone);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each lifecycle step logs the concrete subclass name, and here whether a saved state was
        // passed, both locally and as a Crashlytics breadcrumb.
        LogUtil.logWarning("check1", getClass().getName() + " onCreate " + savedInstanceState);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(getClass().getName() + " onCreate" + savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        String language, country;
        // Country and language come from AppUtils.getLocale and are recorded as analytics user
        // properties.
        Locale locale = AppUtils.getLocale(this);
        country = locale.getCountry();
        language = locale.getLanguage();

        analytics.setUserProperty("country", country);
        analytics.setUserProperty("language", language);

        storage = Storage.getInstance();
        prefs = getSharedPreferences("DataSave", Activity.MODE_PRIVATE);

        handler = new Handler(Looper.getMainLooper());

        client = AppUtils.createHttpClient();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with onResume: while the sleep-mode setting is on, the keep-screen-on flag is set
        // on resume and cleared here on pause.
        if (storage.getDisableSleepMode()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(getClass().getName() + " onRestoreInstanceState");

        LogUtil.logWarning("check1", getClass().getName() + " onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (storage.getDisableSleepMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(getClass().getName() + " onSaveInstanceState");

        LogUtil.logWarning("check1", getClass().getName() + " onSaveInstanceState");

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 終了処理
        final SharedPreferences.Editor editor = prefs.edit();
        // Saves the version code, the ad container's touch state and the daily time-zone request
        // counter so they survive a restart; apply() writes asynchronously.
        editor.putInt("versionCode", storage.getVersionCode());

        // The last touch date and touch count are read from the ad container, so this view must
        // exist in the layout.
        TouchCounterLayout mTouchCounterLayout = findViewById(R.id.adFrameLayout);
        editor.putString("adTouchLastDate", mTouchCounterLayout.getLastDate());
        editor.putInt("adTouchNum", mTouchCounterLayout.getTouchNum());

        // The day stamp and count that fetchTimeZone uses to cap remote lookups per day.
        editor.putString("mGotTimeZoneLastDate", storage.mGotTimeZoneLastDate);
        editor.putInt("mGotTimeZoneNum", storage.mGotTimeZoneNum);
        editor.apply();
    }

    /**
     * Grants name search for the country found from the IP; both the number of searches and the
     * validity in days are looked up by storage.mCountryFromIp.
     */
    protected void grantRewardedAccess() {
        storage.mNameSearchNum = storage.mAzureMapCountryNum.get(storage.mCountryFromIp);
        // Days become milliseconds in long arithmetic through 1000L, since 25 days or more would
        // exceed int range; for example 7 days gives now + 604,800,000 ms.
        storage.mNameSearchExpirationDate = new Date(new Date().getTime() + storage.mAzureMapCountryDays.get(storage.mCountryFromIp) * 1000L * 60 * 60 * 24);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mNameSearchNum", storage.mNameSearchNum);
        editor.putLong("mNameSearchExpirationDate", storage.mNameSearchExpirationDate.getTime());
        // commit() writes synchronously, so the quota is stored before name search is switched on
        // below.
        editor.commit();

        storage.setNameSearch(true);
    }

    /**
     * Reads the default position from a string resource named after the locale's country, such as
     * defpos_JP; when getIdentifier returns 0 for a missing name, it falls back to the plain
     * defpos resource.
     */
    protected void loadDefaultPosition(Context context) {
        Resources resources = getResources();

        String countryCode;
        Locale locale = AppUtils.getLocale(context);
        countryCode = locale.getCountry();

        int defaultPositionResId = resources.getIdentifier("defpos_" + countryCode, "string", getPackageName());
        if (defaultPositionResId == 0) {
            defaultPositionResId = resources.getIdentifier("defpos", "string", getPackageName());
        }
        String fieldValue = resources.getString(defaultPositionResId);
        // The value holds "latitude/longitude", so "35.0/135.0" yields defaultLat 35.0 and
        // defaultLng 135.0.
        String[] values = fieldValue.split("/");

        defaultLat = Double.parseDouble(values[0]);
        defaultLng = Double.parseDouble(values[1]);
    }

    public native String yolpFromJNI();

    public native String suggestGmapFromJNI();

    public native String suggestFromJNI();

    public native String countryFromJNI();

    /**
     * fetchTimeZone uses the returned string as the start of its request URL and appends the
     * latitude, "&lng=" and the longitude to it directly.
     */
    public native String tzFromJNI();

    /**
     * Replaces whatever the ad container holds with a new AdMob banner of the given unit and size,
     * centred and inserted at index 0, then starts loading it.
     */
    public void createAdMobBanner(Context context, String unitID, AdSize size) {
        LogUtil.logVerbose("AdMobCreateLayout " + unitID + " " + size);

        TouchCounterLayout mTouchCounterLayout = findViewById(R.id.adFrameLayout);
        // Remove all views
        mTouchCounterLayout.removeAllViews();

        AdView mAdMobBannerView = new AdView(context);
        mAdMobBannerView.setAdUnitId(unitID);
        mAdMobBannerView.setAdSize(size);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        mTouchCounterLayout.addView(mAdMobBannerView, 0, lp);

        // Request an ad
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdMobBannerView.loadAd(adRequest);
    }

    /**
     * Works like createAdMobBanner but uses a fixed 320x50 Unity banner; the listener only logs
     * each event.
     */
    public void createUnityBanner(String unitID) {
        CustomAdaptiveRelativeLayout mAdaptiveRelativeLayout = findViewById(R.id.adFrameLayout);
        // Remove all views
        mAdaptiveRelativeLayout.removeAllViews();

        BannerView mUnityAdsBannerView = new BannerView(this, unitID, new UnityBannerSize(320, 50));
        mUnityAdsBannerView.setListener(new BannerView.IListener() {
            @Override
            public void onBannerLoaded(BannerView bannerView) {
                LogUtil.logWarning("check1", "onBannerLoaded");
            }

            @Override
            public void onBannerClick(BannerView bannerView) {
                LogUtil.logWarning("check1", "onBannerClick");
            }

            @Override
            public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
                LogUtil.logWarning("check1", "onBannerFailedToLoad");
            }

            @Override
            public void onBannerLeftApplication(BannerView bannerView) {
                LogUtil.logWarning("check1", "onBannerLeftApplication");
            }

            @Override
            public void onBannerShown(BannerView bannerView) {
                LogUtil.logWarning("check1", "onBannerShown");
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        mAdaptiveRelativeLayout.addView(mUnityAdsBannerView, 0, lp);

        // Request an ad
        mUnityAdsBannerView.load();
    }

    /**
     * Estimates a whole-hour "GMT±n" id from the stored position alone, with no network access;
     * fetchTimeZone uses it as its fallback. Storage holds radians, hence the conversion to
     * degrees.
     */
    public String getTimeZoneId() {
        double lat = Math.toDegrees(storage.getLatitude());
        double lng = Math.toDegrees(storage.getLongitude());

        // Longitude measured from the 180th meridian
        double z;
        // z runs from -180 to 0 in the eastern hemisphere and from 0 to 180 in the western, so
        // positive z means western longitudes; for example lng 139.7 gives z -40.3 and lng -74
        // gives z 106.
        if (lng >= 0) {
            z = lng - 180.0;
        } else {
            z = lng + 180.0;
        }

        // Each 15-degree zone is centred on a multiple of 15, hence the 7.5 shift, and negative
        // longitudes get 360 added so j stays in 0..24. For example lng 139.7 gives
        // floor(147.2/15) = 9 and lng -74 gives floor(293.5/15) = 19.
        double shifted = lng + 7.5;
        int j = (int) Math.floor(((lng >= 0) ? shifted : shifted + 360.0) / 15.0);

        // The first latitude band that matches decides which side of the date line applies
        boolean masked;
        // Each band compares z against either a fixed value or a straight line in latitude; the
        // bands with two conditions also carve out a window in z.
        if (lat > 74.97379) { // マスク1
            masked = z > 0;
        } else if (lat > 68.005725) { // マスク2
            masked = z > ((lat - 74.97379) * -1.577040098);
        } else if (lat > 65.491179) { // マスク3
            masked = z > 10.988843;
        } else if (lat > 52.991522) { // マスク4
            masked = z > ((lat - 65.491179) * 1.684911194 + 10.988843);
        } else if (lat > 47.871628) { // マスク5
            masked = z > ((lat - 52.991522) * -1.967222173 - 10.071969);
        } else if (lat > 6.573459) { // マスク6
            masked = z > 0;
        } else if (lat > 2.9806355) { // マスク7
            masked = ((z > 0) && (z < 17.2078)) || (z > ((lat - 6.573459) * -0.405358392 + 23.688042));
        } else if (lat > -1.604104) { // マスク8
            masked = ((z > 0) && (z < 20.238877)) || (z > ((lat - 6.573459) * -0.405358392 + 23.688042));
        } else if (lat > -9.670966) { // マスク9
            masked = z > ((lat - 6.573459) * -0.405358392 + 23.688042);
        } else if (lat > -10.802367) { // マスク10
            masked = z > 30.272856;
        } else if (lat > -11.763758) { // マスク11
            masked = ((z > ((lat + 10.802367) * 1.261629819 + 13.4451)) && (z < 25.7785)) || (z > 30.272856);
        } else if (lat > -15.482900) { // マスク12
            masked = z > ((lat + 10.802367) * 1.261629819 + 13.4451);
        } else if (lat > -44.392184) { // マスク13
            masked = z > 7.54;
        } else if (lat > -51.058640) { // マスク14
            masked = z > ((lat + 44.392184) * 1.131035741 + 7.54);
        } else { // マスク15
            masked = z > 0;
        }
        // A masked point is counted westward instead. At latitude 40, lng -74 falls in the band
        // where masked means z > 0; 106 > 0, so j = 19 - 24 = -5.
        if (masked) {
            j -= 24;
        }

        // Non-negative hours get an explicit "+" and negative ones carry their own sign, giving
        // ids such as "GMT+9", "GMT+0" or "GMT-5" that TimeZone.getTimeZone accepts as custom ids.
        final String timezoneId = "GMT" + ((j < 0) ? "" : "+") + j;

        AppUtils.logToReport("getTimeZone timezoneId " + timezoneId + "\n");

        LogUtil.logWarning("check1", "getTimeZone timezoneId " + timezoneId + " lat " + lat + " lng " + lng);

        return timezoneId;
    }

    /**
     * Opens this package's store listing through a market: URI.
     */
    public void openMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Opens an email composer addressed to the feedback recipient; the body is the header and
     * footer strings followed by device details.
     */
    public void sendFeedback() {
        String appName = AppUtils.getAppName(this);
        String versionName = AppUtils.getVersionName(this);
        int versionCode = AppUtils.getVersionCode(this);

        String recipient = getString(R.string.recipients_to);
        String header = getString(R.string.feedback_header);
        String deviceInfo = "";

        int height = getResources().getDisplayMetrics().heightPixels;
        int width = getResources().getDisplayMetrics().widthPixels;
        int density = getResources().getDisplayMetrics().densityDpi;

        String langCode, countryCode;
        Locale locale = AppUtils.getLocale(this);
        langCode = locale.getLanguage();
        countryCode = locale.getCountry();

        // The details come out as three lines: "app name / version code", then "maker / model /
        // height / width / dpi", then "release / SDK level / language / country".
        deviceInfo += appName + " / " +
                versionCode + "\n";
        deviceInfo += Build.MANUFACTURER + " / " +
                Build.MODEL + " / ";
        deviceInfo +=
                Integer.toString(height) + " / " + Integer.toString(width) + " / " + Integer.toString(density) + "\n";
        deviceInfo += Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT + " / ";
        deviceInfo += langCode + " / " + countryCode + "\n";

        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback:" + appName);
        intent.putExtra(Intent.EXTRA_TEXT, header + getString(R.string.feedback_footer) + deviceInfo);
        startActivity(intent);
    }

    /**
     * Resolves the time zone for the stored position and reports it to callback, asking the remote
     * service until the daily quota is used up.
     */
    public void fetchTimeZone(TimeZoneCallback callback) {
        double lat = Math.toDegrees(storage.getLatitude());
        double lng = Math.toDegrees(storage.getLongitude());

        String curDate;
        curDate = (String) DateFormat.format("yyyyMMdd", new Date());
        // The count resets when the yyyyMMdd stamp changes, so the limit applies per calendar day
        // on the device clock.
        if (!curDate.equals(storage.mGotTimeZoneLastDate)) {
            storage.mGotTimeZoneNum = 0;
            storage.mGotTimeZoneLastDate = curDate;
        }

        // The pre-increment counts this attempt before the check, so with mGeonamesReqMax of 3 the
        // fourth and later calls of a day take the local estimate. This path calls callback
        // directly on the caller's thread, unlike the network paths.
        if (++storage.mGotTimeZoneNum > storage.mGeonamesReqMax) {
            final String timeZoneId = getTimeZoneId();
            storage.setTimeZone(TimeZone.getTimeZone(timeZoneId));

            callback.onResult(timeZoneId);
            return;
        }

        // Every attempt that gets past the check counts toward the quota, whether the request then
        // succeeds or not.
        String url = tzFromJNI() + lat + "&lng=" + lng;
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            // A network failure falls back to getTimeZoneId; Storage is updated on the OkHttp
            // thread, and only the callback is posted to the main thread.
            @Override
            public void onFailure(Call call, IOException e) {
                final String timeZoneId = getTimeZoneId();
                storage.setTimeZone(TimeZone.getTimeZone(timeZoneId));

                handler.post(new Runnable() {
                    public void run() {
                        callback.onResult(timeZoneId);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body must be JSON with a "timezoneId" string; anything else lands in the
                // JSONException branch and uses the local estimate.
                String json = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    final String timeZoneId = jsonObject.getString("timezoneId");
                    // TimeZone.getTimeZone yields GMT for an id it does not recognise.
                    storage.setTimeZone(TimeZone.getTimeZone(timeZoneId));

                    // GeoNamesへ問い合わせて成功すれば、最終問い合わせ位置と時刻を更新しておく
                    storage.mLastGotTimeZoneLatDegree = lat;
                    storage.mLastGotTimeZoneLngDegree = lng;
                    storage.mLastGotTimeZoneTime = new Date().getTime();

                    handler.post(new Runnable() {
                        public void run() {
                            callback.onResult(timeZoneId);
                        }
                    });
                } catch (JSONException e) {
                    final String timeZoneId = getTimeZoneId();
                    storage.setTimeZone(TimeZone.getTimeZone(timeZoneId));

                    handler.post(new Runnable() {
                        public void run() {
                            callback.onResult(timeZoneId);
                        }
                    });
                }
            }
        });
    }

    /** Puts the name-search switch, where this screen has one, back to the stored state. */
    private void resyncNameSearchSwitch() {
        Switch aSwitch = findViewById(R.id.namesearch);
        if (aSwitch != null) {
            aSwitch.setChecked(storage.getNameSearch());
        }
    }

    /**
     * Asks whether to watch a rewarded ad; the message shows the days and search count for the IP
     * country, and Locale.US keeps the numbers in ASCII digits.
     */
    protected void showRewardDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_rewarded, null);

        String dialogText = String.format(Locale.US, getString(R.string.dialog_rewarded_message), storage.mAzureMapCountryDays.get(storage.mCountryFromIp), storage.mAzureMapCountryNum.get(storage.mCountryFromIp));
        TextView tvMessage = content.findViewById(R.id.dialog_message);
        tvMessage.setText(dialogText);

        // Cancelling the dialog, for example with back, also resyncs the name-search switch, just
        // as the cancel button does.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(content)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        resyncNameSearchSwitch();
                    }
                })
                .show();

        final Button confirBtn = content.findViewById(R.id.confir_btn);
        confirBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // ボタンを無効化
                confirBtn.setEnabled(false);
                // 遅延処理
                Handler handler = new Handler(Looper.getMainLooper());
                // The button is disabled for 800 ms so a quick second tap cannot start a second
                // ad; this local Handler shadows the field but also runs on the main looper.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confirBtn.setEnabled(true);
                    }
                }, 800);

                // The dialog is dismissed before the ad shows; the ad callbacks resync the switch
                // later, not this handler.
                dialog.dismiss();

                // 広告閲覧
                showRewardedAd();
            }
        });

        final Button cancelBtn = content.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // ボタンを無効化
                cancelBtn.setEnabled(false);
                // 遅延処理
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelBtn.setEnabled(true);
                    }
                }, 800);

                dialog.dismiss();

                // The cancel path resyncs immediately because no ad will run.
                resyncNameSearchSwitch();
            }
        });
    }

    public void openHelp() {
        String helpHtml = "file:///android_asset/" + getResources().getString(R.string.readme_file);
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        webViewIntent.putExtra("url", helpHtml);
        startActivity(webViewIntent);
    }

    /**
     * Loads the rewarded ad of the configured network; Settings offers name search only with one
     * loaded. Called by the start and again once a shown ad is used.
     */
    protected void loadRewardedAd() {
        // AdMob keeps the loaded ad object in storage.mRewardedAd for showRewardedAd; Unity only
        // records a loaded flag, because UnityAds.show works from the placement id.
        if (storage.AdCompany == Storage.ADCOMPANY_ADMOB) {
            RewardedAd.load(this, getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    storage.mRewardedAd = ad;
                }
            });
        } else if (storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            UnityAds.load(getString(R.string.unityads_rewardedad_unit_id), new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    storage.isUnityAdsRewardedAdLoaded = true;
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    LogUtil.logWarning("check1", "onUnityAdsFailedToLoad " + message);
                }
            });
        }
    }

    /**
     * Shows the loaded rewarded ad of the configured network; for AdMob, storage.mRewardedAd must
     * already hold an ad from loadRewardedAd.
     */
    protected void showRewardedAd() {
        if (storage.AdCompany == Storage.ADCOMPANY_ADMOB) {
            // The callbacks are set before show() so that dismissal and failure are reported.
            storage.mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    LogUtil.logWarning("check1", "onAdDismissedFullScreenContent");
                    // 閲覧後のクローズで呼ばれる
                    storage.mRewardedAd = null;
                    // A rewarded ad object is shown once, so it is dropped and a fresh one is
                    // loaded; the resync then reads whatever name-search state Storage holds.
                    loadRewardedAd();

                    resyncNameSearchSwitch();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    LogUtil.logWarning("check1", "onAdFailedToShowFullScreenContent " + adError.toString());
                    Toast.makeText(CustomActivity.this, "onAdFailedToShowFullScreenContent", Toast.LENGTH_SHORT).show();

                    resyncNameSearchSwitch();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    LogUtil.logWarning("check1", "onAdShowedFullScreenContent");
                    // 広告表示呼び出し後
                }
            });

            storage.mRewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(final RewardItem rewardItem) {
                    LogUtil.logWarning("check1", "onUserEarnedReward");
                    // The reward callback is the only place on the AdMob path that grants access;
                    // closing the ad early gives nothing.
                    grantRewardedAccess();
                }
            });
        } else if (storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            UnityAds.show(this, getString(R.string.unityads_rewardedad_unit_id), new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    // A failed show grants nothing and puts the switch back to the stored state.
                    Log.d("check1", "onUnityAdsShowFailure " + message);

                    resyncNameSearchSwitch();
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                    Log.d("check1", "onUnityAdsShowStart");
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                    Log.d("check1", "onUnityAdsShowClick");
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    Log.d("check1", "onUnityAdsShowComplete " + state.toString());

                    // The Unity placement is reloaded after every completion, skipped or not; only
                    // COMPLETED grants access, so a skipped ad gives nothing.
                    storage.isUnityAdsRewardedAdLoaded = false;
                    loadRewardedAd();

                    if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                        grantRewardedAccess();
                    }

                    resyncNameSearchSwitch();
                }
            });
        }
    }
}
