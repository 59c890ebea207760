/*
 * Holds the app's shared in-memory state as one object reached through getInstance(): observer
 * position, the chosen and seasonal dates, display flags, sensor angles, time zone, and ad and
 * name-search bookkeeping. One screen writes values here and another reads them back.
 * StreetActivity, for example, stores the panorama position in radians and reads the solstice
 * dates when it draws the sun curves. The five dates behind the *Calendar accessors are cloned on
 * every get and set. Every other field, including the public maps and the sky object, is shared by
 * reference. Nothing is computed here: each getter returns what a setter or a direct field write
 * stored.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;

import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 共有ストレージ(シングルトンクラス)。<br>
 * パッケージ内の全てのクラスからアクセスすることができる。
 */
public final class Storage {
    /**
     * Ad network codes compared against AdCompany. They are public static but not final, so
     * assigning one elsewhere changes what every comparison tests. NONE is -1, so it never equals
     * a network code.
     */
    public static int ADCOMPANY_NONE = -1;
    public static int ADCOMPANY_ADMOB = 0;
    public static int ADCOMPANY_UNITYADS = 2;

    /**
     * There is no static Storage field in this class. The shared instance is whatever the
     * application object hands back, so every caller in the process reaches the same one.
     */
    public static Storage getInstance() {
        return MyApplication.getInstance().getStorage();
    }

    /**
     * 緯度[ラジアン]
     */
    private double mLatitude;
    /**
     * 経度[ラジアン]
     */
    private double mLongitude;
    /**
     * 日付時刻指定フラグ
     */
    private boolean mDateTime;
    /**
     * 指定日時
     */
    private Date mDate;
    /**
     * 夏至
     */
    private Date mSummerDate;
    /**
     * 冬至
     */
    private Date mWinterDate;
    /**
     * 夏至を表示するかどうかのフラグ
     */
    private boolean mEnableSummer;
    /**
     * 冬至を表示するかどうかのフラグ
     */
    private boolean mEnableWinter;
    /**
     * AR表示モード
     */
    private boolean mEnableARCamera;
    /**
     * ズームレベル
     */
    private float mZoom;
    /**
     * スケール値
     */
    private float mScale;
    /**
     * 太陽を表示するかどうかのフラグ
     */
    private boolean mShowSun;
    /**
     * スリープモード動作フラグ
     */
    private boolean mDisableSleepMode;
    /**
     * 地域名検索モード
     */
    private boolean mNameSearch;
    public int mNameSearchNum;
    /**
     * 地域名検索の有効期限
     */
    public Date mNameSearchExpirationDate;
    /**
     * 方位角
     */
    private double mAzimuth;
    /**
     * ロール角
     */
    private double mRoll;
    /**
     * ピッチ角
     */
    private double mPitch;
    /**
     * 方位
     */
    private float mBearing;
    /**
     * 傾き
     */
    private float mTilt;
    /**
     * センサ類の使用可否
     */
    private boolean mSensorAvailable;
    private double mDeclination;
    /**
     * 天空
     */
    private CelestialObjects mSky;
    /**
     * タイムゾーン
     */
    private TimeZone mTimeZone;
    /**
     * タイムゾーンを取得した日時
     */
    public long mLastGotTimeZoneTime = 0;
    /**
     * タイムゾーンを取得した場所の緯度
     */
    public double mLastGotTimeZoneLatDegree = 0;
    /**
     * タイムゾーンを取得した場所の経度
     */
    public double mLastGotTimeZoneLngDegree = 0;
    /**
     * タイムゾーンを最後に取得した日付(yyyyMMdd)
     */
    public String mGotTimeZoneLastDate = "20200101";
    /**
     * タイムゾーン取得回数
     */
    public int mGotTimeZoneNum = 0;
    /**
     * Geonamesのタイムゾーン取得間隔
     */
    public int mGeonamesInterval = 10;
    /**
     * Geonamesのタイムゾーン取得回数上限
     */
    public int mGeonamesReqMax = 1000;
    /**
     * azureMapの取得回数
     */
    public int mAzureMapNum = 0;
    /**
     * 国ごとのazureMap取得回数
     */
    public Map<String, Integer> mAzureMapCountryNum = new HashMap<>();
    /**
     * 国ごとの日付
     */
    public Map<String, Integer> mAzureMapCountryDays = new HashMap<>();
    /**
     * Fields from here on are public or package-private and are read and written directly by other
     * classes, with no accessor and no copying. StreetActivity, for instance, assigns AdCompany
     * directly.
     */
    public String mCountryFromIp = "";
    public RewardedAd mRewardedAd;
    /**
     * Package-private, so only classes in this package can see these two loading flags.
     */
    boolean mIsRewardAdLoading = false;
    boolean isUnityAdsRewardedAdLoaded = false;
    public int mAdsNum = 0;
    /**
     * The three ad maps start empty and are keyed by String. Get returns null for an absent key,
     * so a Boolean from mAdsEnable must be null-checked before it is unboxed.
     */
    public Map<String, String> mAdsTitle = new HashMap<>();
    public Map<String, Boolean> mAdsEnable = new HashMap<>();
    public Map<String, String> mAdsUrl = new HashMap<>();
    /**
     * サジェストAPI
     */
    public String mSuggestApi = "";
    /**
     * Starts as ADCOMPANY_ADMOB. StreetActivity overwrites it from preferences when restoring and
     * picks the banner by comparing it with the constants.
     */
    public int AdCompany = ADCOMPANY_ADMOB;
    /**
     * VersionCode
     */
    private int mVersionCode;
    /**
     * 現地時間を使うかどうかのフラグ
     */
    private boolean mLocalTime = true;
    /**
     * 春分
     */
    private Date mSpringDate;
    /**
     * 秋分
     */
    private Date mAutumnDate;

    //コンストラクタ
    private Storage() {
    }

    /**
     * Returns a copy, so the caller may change it freely. The field starts null, so this throws
     * NullPointerException until setAutumnCalendar has run. The other four *Calendar getters
     * follow the same rule.
     */
    public Date getAutumnCalendar() {
        return (Date) mAutumnDate.clone();
    }

    public final double getAzimuth() {
        return mAzimuth;
    }

    public final float getBearing() {
        return mBearing;
    }

    /**
     * The caller gets its own clone of the selected date. StreetActivity uses it in place of the
     * current time when getDateTime() is true.
     */
    public Date getCalendar() {
        return (Date) mDate.clone();
    }

    public boolean getDateTime() {
        return mDateTime;
    }

    public final double getDeclination() {
        return mDeclination;
    }

    public boolean getDisableSleepMode() {
        return mDisableSleepMode;
    }

    public boolean getEnableARCamera() {
        return mEnableARCamera;
    }

    public boolean getEnableSummer() {
        return mEnableSummer;
    }

    public boolean getEnableWinter() {
        return mEnableWinter;
    }

    /**
     * Value is in radians. StreetActivity stores it via Math.toRadians and reads it back with
     * Math.toDegrees, so 35.0° is held as about 0.6109. Its sign picks the hemisphere used for the
     * solstice swap.
     */
    public final double getLatitude() {
        return mLatitude;
    }

    public boolean getLocalTime() {
        return mLocalTime;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public boolean getNameSearch() {
        return mNameSearch;
    }

    public final double getPitch() {
        return mPitch;
    }

    public final double getRoll() {
        return mRoll;
    }

    public final float getScale() {
        return mScale;
    }

    public final boolean getSensorAvailable() {
        return mSensorAvailable;
    }

    public boolean getShowSun() {
        return mShowSun;
    }

    /**
     * Null until initSky has run.
     */
    public CelestialObjects getSky() {
        return mSky;
    }

    public Date getSpringCalendar() {
        return (Date) mSpringDate.clone();
    }

    public Date getSummerCalendar() {
        return (Date) mSummerDate.clone();
    }

    public final float getTilt() {
        return mTilt;
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public Date getWinterCalendar() {
        return (Date) mWinterDate.clone();
    }

    public final float getZoom() {
        return mZoom;
    }

    /**
     * Replaces any earlier sky object with a fresh one built from the given context.
     */
    public void initSky(Context context) {
        mSky = new CelestialObjects(context);
    }

    /**
     * Stores a copy, so later changes to the caller's Date do not reach the stored value. A null
     * argument throws NullPointerException on clone.
     */
    public void setAutumnCalendar(final Date calendar) {
        mAutumnDate = (Date) calendar.clone();
    }

    public final void setAzimuth(final double azimuth) {
        mAzimuth = azimuth;
    }

    public final void setBearing(final float bearing) {
        mBearing = bearing;
    }

    public void setCalendar(final Date calendar) {
        mDate = (Date) calendar.clone();
    }

    public void setDateTime(final boolean dateTime) {
        mDateTime = dateTime;
    }

    public final void setDeclination(final double declination) {
        mDeclination = declination;
    }

    public void setDisableSleepMode(final boolean disableSleepMode) {
        mDisableSleepMode = disableSleepMode;
    }

    public void setEnableARCamera(final boolean enableARCamera) {
        mEnableARCamera = enableARCamera;
    }

    public void setEnableSummer(final boolean enableSummer) {
        mEnableSummer = enableSummer;
    }

    public void setEnableWinter(final boolean enableWinter) {
        mEnableWinter = enableWinter;
    }

    public final void setLatitude(final double latitude) {
        mLatitude = latitude;
    }

    /**
     * The parameter shadows the field, hence the explicit this.
     */
    public void setLocalTime(boolean mLocalTime) {
        this.mLocalTime = mLocalTime;
    }

    public final void setLongitude(final double longitude) {
        mLongitude = longitude;
    }

    public void setNameSearch(boolean nameSearch) {
        mNameSearch = nameSearch;
    }

    public final void setPitch(final double pitch) {
        mPitch = pitch;
    }

    public final void setRoll(final double roll) {
        mRoll = roll;
    }

    public final void setScale(final float scale) {
        mScale = scale;
    }

    public final void setSensorAvailable(final boolean sensorAvailable) {
        mSensorAvailable = sensorAvailable;
    }

    public void setShowSun(boolean mShowSun) {
        this.mShowSun = mShowSun;
    }

    public void setSpringCalendar(final Date calendar) {
        mSpringDate = (Date) calendar.clone();
    }

    public void setSummerCalendar(final Date calendar) {
        mSummerDate = (Date) calendar.clone();
    }

    public final void setTilt(final float tilt) {
        mTilt = tilt;
    }

    /**
     * Stored by reference. StreetActivity builds its hourly Calendars in this zone, so the hours
     * and day boundaries of the drawn sun curves follow it.
     */
    public void setTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    public void setWinterCalendar(final Date calendar) {
        mWinterDate = (Date) calendar.clone();
    }

    public final void setZoom(final float zoom) {
        mZoom = zoom;
    }
}
