/*
 * Shows either a URL or an HTML string passed in the starting intent in a full-window WebView,
 * padded by margins so that it clears the system bars and display cutout. It also sets the
 * status-bar icon style to suit night mode and, based on the stored ad setting, sets up a banner
 * with one of two ad providers.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdSize;

public class WebViewActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // ***UI
        setContentView(R.layout.webview);
        {
            // システムバーの領域を余白として確保する
            View view = getWindow().getDecorView().findViewById(
                    android.R.id.content);
            // Applies the system bar and cutout insets as margins on the content view; returning
            // CONSUMED stops them from reaching its children.
            ViewCompat.setOnApplyWindowInsetsListener(view,
                    (v, insets) -> {
                        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                        lp.topMargin = bars.top;
                        lp.leftMargin = bars.left;
                        lp.bottomMargin = bars.bottom;
                        lp.rightMargin = bars.right;
                        v.setLayoutParams(lp);
                        return WindowInsetsCompat.CONSUMED;
                    });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, dark status-bar icons are used unless night mode is on.
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightStatusBars(! AppUtils.isNightMode(this));
        }

        // 広告を準備
        if(savedInstanceState != null) {
            // Only on recreation is the ad choice read back from preferences, falling back to
            // ADCOMPANY_ADMOB when none is stored.
            storage.AdCompany = prefs.getInt("AdCompany", Storage.ADCOMPANY_ADMOB);
        }
        // An AdCompany value that matches neither constant shows no banner.
        if (storage.AdCompany == Storage.ADCOMPANY_ADMOB) {
            AdSize adSize = AppUtils.getAdSize(this);
            String adUnitId = AppUtils.getString(this, R.string.adunit_id1);
            createAdMobBanner(this, adUnitId, adSize);
        } else if (storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            String unityGameId = getString(R.string.adunit_id_unity);
            createUnityBanner(unityGameId);
        }

        // Intent
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String content = intent.getStringExtra("content");
        
        // The url and content extras are handled separately: with neither, nothing is loaded; with
        // both, the content load is issued after the URL load.
        if (url != null) {
            // webViewを取得し、URLを指定
            WebView webView = findViewById(R.id.WebView);
            webView.loadUrl(url);
        }
        if (content != null) {
            WebView webView = findViewById(R.id.WebView);
            webView.getSettings().setBuiltInZoomControls(true);
            // A null base URL and a null history URL are passed, and zoom controls are turned on
            // only for this inline content path.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }
}
