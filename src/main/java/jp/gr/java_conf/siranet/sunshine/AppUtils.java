/*
 * Static helpers for an Android app: time and unit conversions, adaptive banner sizing, package
 * and configuration lookups, an OkHttp client builder, and a debug report path. On API 25 and
 * below, createHttpClient uses createTrustManagerFactory so that an embedded certificate is
 * trusted together with the device's own CAs. getStackTraceString and logToReport do work only
 * while MyApplication.reportEnabled is true. logToReport grows one text under the "StackTrace" key
 * of the "Report" preferences, read through MyApplication.appContext. Lookups that can throw
 * NameNotFoundException print the trace and fall back to "" or 0.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public abstract class AppUtils {

	// 右から左に書く言語
	private static final Set<String> RTL_LANGUAGES;

	static {
		Set<String> languages = new HashSet<>();
		languages.add("ar");
		languages.add("dv");
		languages.add("fa");
		languages.add("ha");
		languages.add("he");
		languages.add("iw");
		languages.add("ji");
		languages.add("ps");
		languages.add("ur");
		languages.add("yi");
		// Both "he"/"iw" and "yi"/"ji" are listed, so either code form matches. The unmodifiable
		// view stops callers from changing the shared static set.
		RTL_LANGUAGES = Collections.unmodifiableSet(languages);
	}

	/**
	 * Integer division truncates toward zero: start 1000 ms and end 3999 ms give 2, and an end
	 * before the start gives a negative count.
	 */
	public static int elapsedSeconds(long start, long end) {
		return (int) ((end - start) / 1000);
	}

	/**
	 * Multiplies by the display density factor with no rounding, so 16 dp on a density-2.0 screen
	 * gives 32.0 px.
	 */
	public static float dpToPx(float dp, Context context){
		Resources r = context.getResources();
		return dp * r.getDisplayMetrics().density;
	}

	/**
	 * Ad width in dp is the width in pixels divided by density, then truncated: 1080 px at density
	 * 2.625 gives 411. The Mobile Ads SDK turns that into an anchored adaptive size for the
	 * current orientation.
	 */
	public static AdSize getAdSize(Context context) {
		// Step 1 - Determine the screen width (less decorations) to use for the ad width.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics outMetrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			display.getRealMetrics(outMetrics);
		} else {
			display.getMetrics(outMetrics);
		}

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Step 2 - Create and return AdSize.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
	}

	public static String getString(Context context, int id) {
		return context.getString(id);
	}

	/**
	 * Returns the label from this package's ApplicationInfo, or "" when the lookup throws
	 * NameNotFoundException.
	 */
	public static String getAppName(Context context) {
		String appName = "";
		PackageManager pm = context.getPackageManager();

		try {
			appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return appName;
	}

	/**
	 * Ratio of densityDpi to a fixed 300: a 480 dpi screen gives 1.6 and a 240 dpi screen gives
	 * 0.8.
	 */
	public static float getDensityScale(Context context) {
		return (float) context.getResources().getDisplayMetrics().densityDpi / 300f;
	}

	/**
	 * Only on API 25 and lower does the client get an SSL socket factory from a TLS context built
	 * on createTrustManagerFactory. Newer versions, and any exception during that setup, keep
	 * OkHttp's default trust configuration.
	 */
	public static OkHttpClient createHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		if (Build.VERSION.SDK_INT <= 25) { // Android 7.1(Nougat Maintenance Release), API25以下への対応
			try {
				TrustManagerFactory trustManagerFactory = createTrustManagerFactory();

				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
				builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return builder.build();
	}

	public static Locale getLocale(Context context) {
		Locale locale;
		// From API 24 the first entry of the configuration's locale list is used; older versions
		// read the single legacy locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = context.getResources().getConfiguration().getLocales().get(0);
		} else {
			locale = context.getResources().getConfiguration().locale;
		}

		return locale;
	}

	/**
	 * Only a null or zero-length a falls back to b, and b is returned as is even when it is null
	 * or empty. An a made only of whitespace counts as non-empty.
	 */
	public static String firstNonEmpty(String a, String b) {
		if (a != null && a.length() != 0) {
			return a;
		} else {
			return b;
		}
	}

	public static String getResourceString(Context context, int resourceId) {
		return context.getString(resourceId);
	}

	/**
	 * Writes the throwable's toString and each stack frame on its own line. For each cause in the
	 * chain it adds a "Caused by:" header and that cause's frames, then ends with a blank line.
	 * Returns "" when reporting is off.
	 */
	public static String getStackTraceString(Throwable e) {
		if (MyApplication.reportEnabled) {
			StringBuffer message = new StringBuffer();
			// メッセージ出力
			message.append(e.toString() + "\n");
			for (StackTraceElement elm : e.getStackTrace())
				message.append(elm.toString()).append("\n");
			// 連鎖するExceptionを出力
			while ((e = e.getCause()) != null) {
				message.append("\nCaused by:\n");
				for (StackTraceElement elm : e.getStackTrace()) {
					message.append(elm.toString()).append("\n");
				}
			}

			message.append("\n");
			return message.toString();
		} else {
			return "";
		}
	}

	/**
	 * The key store holds an embedded PEM certificate under the alias "isrg_root", plus every
	 * issuer accepted by the device's default trust manager. A server chaining to either set
	 * therefore validates.
	 */
	public static TrustManagerFactory createTrustManagerFactory() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// 証明書を読み込む
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		InputStream in = new ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\nTzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\ncmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\nWhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\nZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\nMTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\nh77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\nA5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\nT8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\nB5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\nB5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\nKBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\nOlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\njh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\nqHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\nrU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\nHRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\nhkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\nubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\nNFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\nORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\nTkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\njNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\noyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\nmRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\nemyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n-----END CERTIFICATE-----".getBytes(StandardCharsets.UTF_8));
		Certificate rootCertificate = certificateFactory.generateCertificate(in);

		// create a KeyStore containing our trusted CAs
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) creates an empty store; setting entries on a KeyStore that was never
		// loaded throws KeyStoreException.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("isrg_root", rootCertificate);

		// KeyStoreにデバイスのCAリストを追加
		TrustManagerFactory defTmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		defTmFactory.init((KeyStore) null);
		X509TrustManager defTM = (X509TrustManager) defTmFactory.getTrustManagers()[0];
		X509Certificate[] defCAs = defTM.getAcceptedIssuers();
		int i = 0;
		for (X509Certificate cert : defCAs) {
			// Device CAs get the aliases "0", "1", and so on, which never collide with the
			// non-numeric alias of the embedded certificate.
			keyStore.setCertificateEntry(Integer.toString(i), cert);
			i++;
		}

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		return trustManagerFactory;
	}

	/**
	 * Returns 0 when the package lookup fails. From API 28 the long version code is cast to int,
	 * which keeps its low 32 bits where versionCode lives. Earlier versions read the legacy int
	 * field.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				versionCode = packageInfo.versionCode;
			} else {
				versionCode = (int) packageInfo.getLongVersionCode();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	public static String getVersionName(Context context) {
		String versionName = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	public static boolean isNightMode(androidx.appcompat.app.AppCompatActivity activity) {
		boolean isNightMode = false;
		// uiMode packs several flags, so it is masked to the night bits first. Only
		// UI_MODE_NIGHT_YES gives true; NO and UNDEFINED give false.
		int currentNightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
			isNightMode = true;
		}

		return isNightMode;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True whenever the system reports a default active network, whether or not that network
		// has validated internet access.
		return cm.getActiveNetwork() != null;
	}

	public static int getColor(Context context, int colorId) {
		return ContextCompat.getColor(context, colorId);
	}

	/**
	 * Adds the local time, formatted "yyyyMMdd HH:mm:ss.SSS " with a trailing space, followed by
	 * point to the stored "StackTrace" text. commit writes it back synchronously. Nothing happens
	 * when reporting is off.
	 */
	public static void logToReport(String point) {
		if (MyApplication.reportEnabled) {
			StringBuffer stackTraceStr = new StringBuffer();
			SharedPreferences sharedPref = MyApplication.appContext.getSharedPreferences("Report", Context.MODE_PRIVATE);
			String stackTrace = sharedPref.getString("StackTrace", "");

			if (!"".equals(stackTrace)) {
				stackTraceStr.append(stackTrace);
			}

			Date date = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS ", Locale.US);
			stackTraceStr.append(format.format(date)).append(point);

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("StackTrace", stackTraceStr.toString());
			editor.commit();
		}
	}
}
