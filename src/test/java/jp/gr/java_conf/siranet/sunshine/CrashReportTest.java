/*
 * Starts MyApplication as the system would and crashes a real thread. It then checks the report
 * stored under "StackTrace" in the "Report" prefs, and the mail that a later start sends to a
 * GreenMail SMTP server on loopback. setUp installs a default handler that records what
 * MyApplication passes on, and tearDown restores the previous handler and stops the server, so
 * each test sees only its own crashes. Mail is sent off the calling thread, so results are awaited
 * by polling with time limits.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Crash reports stored by MyApplication's uncaught handler and mailed on the next start,
 * to a GreenMail SMTP server on loopback named in the "Report" prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private GreenMail greenMail;
    private Thread.UncaughtExceptionHandler original;
    private final List<Throwable> forwarded = new ArrayList<>();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Port 0 lets GreenMail pick a free port, which is then stored as text under
        // "email_smtp_port".
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        // Stands in for the system's handler, which would end the process.
        original = Thread.getDefaultUncaughtExceptionHandler();
        // This is set before startApp, so the handler MyApplication installs finds it as the one
        // to pass crashes on to, and forwarded shows each crash went on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Report", Context.MODE_PRIVATE);
        prefs.edit().putString("email_from", "app@example.com").putString("email_to", "dev@example.com")
                .putString("email_subject", "Crash report").putString("email_smtp_host", "127.0.0.1")
                .putString("email_smtp_port", String.valueOf(greenMail.getSmtp().getPort())).commit();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        greenMail.stop();
    }

    /** An application start as the system makes it: a new instance attached to the context, then onCreate. */
    private void startApp() {
        MyApplication app = new MyApplication();
        // callAttach gives the new instance a base context before onCreate, as the system does, so
        // it reads the same "Report" prefs the test writes.
        shadowOf(app).callAttach(RuntimeEnvironment.getApplication().getBaseContext());
        app.onCreate();
    }

    private void crashOnThread() throws InterruptedException {
        Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
        thread.start();
        // join waits, for at most five seconds, until the handler chain has run on the dying
        // thread.
        thread.join(5000);
    }

    @Test
    public void crashIsStoredAndMailedOnNextStart() throws Exception {
        prefs.edit().putBoolean("report_enable", true).commit();
        startApp();
        crashOnThread();

        String report = prefs.getString("StackTrace", "");
        assertTrue(report, report.startsWith("--start--\n"));
        assertTrue(report, report.contains("\n" + Build.MANUFACTURER + "/" + Build.MODEL + "/"
                + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "/"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom\n"
                + CrashReportTest.class.getName() + ".lambda$crashOnThread$"));
        assertTrue(report, report.endsWith("--Report end--\n"));
        // The report is stored and marked ended, and the crash still reaches the previous handler:
        // storing does not swallow it.
        assertTrue(prefs.getBoolean("isExceptionEnd", false));
        assertEquals(1, forwarded.size());
        assertEquals("boom", forwarded.get(0).getMessage());

        startApp();
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("Crash report", mail.getSubject());
        assertEquals("app@example.com", mail.getFrom()[0].toString());
        assertEquals("dev@example.com", mail.getAllRecipients()[0].toString());
        // SMTP line ends are CRLF, so they are turned into LF and trailing whitespace is trimmed
        // on both sides before comparing.
        assertEquals(report.stripTrailing(), GreenMailUtil.getBody(mail).replace("\r\n", "\n").stripTrailing());

        // The sent report is removed, so a later start mails nothing more.
        for (int i = 0; i < 50 && prefs.contains("StackTrace"); i++) Thread.sleep(100);
        startApp();
        // No second mail may arrive within 1.5 seconds of the third start.
        assertFalse(greenMail.waitForIncomingEmail(1500, 2));
    }

    @Test
    public void reportingOffStoresAndSendsNothing() throws Exception {
        // A report left from before reporting was turned off.
        prefs.edit().putBoolean("report_enable", false).putString("StackTrace", "old")
                .putBoolean("isExceptionEnd", true).commit();
        // With report_enable false, the handler must neither overwrite the old report nor send it
        // at start, yet must still forward the crash.
        startApp();
        crashOnThread();

        assertEquals("old", prefs.getString("StackTrace", ""));
        assertEquals(1, forwarded.size());
        assertFalse(greenMail.waitForIncomingEmail(1500, 1));
    }

    @Test
    public void unreachableSmtpIsOnlyLogged() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a loopback port with nothing
        // listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        prefs.edit().putBoolean("report_enable", true).putString("email_smtp_port", String.valueOf(closedPort))
                .putString("StackTrace", "--start--\nx\n--Report end--\n").putBoolean("isExceptionEnd", true).commit();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The failure is only printed to System.out, so output is captured and polled for up to
        // ten seconds; finally restores the stream even if startApp throws.
        System.setOut(new PrintStream(log, true));
        try {
            startApp();
            for (int i = 0; i < 100 && !log.toString().contains("exception = "); i++) Thread.sleep(100);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains("exception = com.sun.mail.util.MailConnectException"));
        // An exception escaping the send thread would have reached the handlers.
        assertTrue(forwarded.isEmpty());
        // A report that failed to send stays stored, unchanged, for a later start.
        assertEquals("--start--\nx\n--Report end--\n", prefs.getString("StackTrace", ""));
    }
}
