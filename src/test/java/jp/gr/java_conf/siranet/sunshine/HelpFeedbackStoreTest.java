/*
 * Drives the Settings screen, opened from a started main screen through the shared SettingsScreens
 * helpers, and checks its three outward actions in one pass. The help button must open
 * WebViewActivity on a page bundled in the app's assets. The feedback button must fire a mailto
 * send intent whose body carries a device report. The store button must fire a view intent for the
 * market. Each started intent is taken off Robolectric's queue of started activities, so the
 * checks must follow the order of the clicks.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings' help, feedback and store buttons. */
@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackStoreTest {

    @Test
    public void helpShowsTheBundledPageFeedbackMailsAndStoreOpensTheMarket() throws Exception {
        SettingActivity settings = SettingsScreens.openSettings(SettingsScreens.startMain()).get();

        WebViewActivity help = SettingsScreens.click(settings, R.id.helpButton, WebViewActivity.class).get();
        String page = settings.getString(R.string.readme_file);
        // The WebView must be pointed at the asset URL named by the readme resource.
        assertEquals("file:///android_asset/" + page, shadowOf((WebView) help.findViewById(R.id.WebView)).getLastLoadedUrl());
        // Reading one byte proves the named page really ships in the assets, which the URL check
        // alone does not show.
        try (InputStream in = help.getAssets().open(page)) {
            assertTrue(in.read() >= 0);
        }

        settings.findViewById(R.id.feedbackButton).performClick();
        // getNextStartedActivity removes the oldest unread intent, so this is the feedback click's
        // intent and not the help screen's.
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[]{settings.getString(R.string.recipients_to)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The app name follows "Feedback:" with no space between them.
        assertEquals("Feedback:" + AppUtils.getAppName(settings), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Header and footer sit back to back at the start of the body, with nothing between them;
        // the device lines come after.
        assertTrue(body.startsWith(settings.getString(R.string.feedback_header) + settings.getString(R.string.feedback_footer)));
        assertTrue(body.contains(Build.MANUFACTURER + " / " + Build.MODEL + " / "));
        // The locale part expects "en / US", Robolectric's default locale, and the line ends in a
        // newline.
        assertTrue(body.contains(Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT + " / en / US\n"));

        settings.findViewById(R.id.mystoreButton).performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=jp.gr.java_conf.siranet.sunshine"), store.getData());
    }
}
