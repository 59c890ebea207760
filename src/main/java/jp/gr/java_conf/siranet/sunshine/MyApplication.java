/*
 * Sets up crash reporting and shared app state when the process starts. The settings are read from
 * the "Report" prefs. If reporting is enabled, a stack trace saved by an earlier crash is mailed
 * over SMTP on a background thread, and an uncaught-exception handler is installed that appends
 * new reports to the prefs. Reports build up in "StackTrace" until a send succeeds; only then are
 * they cleared, so a failed send is tried again on a later start. A Storage instance is also built
 * here and exposed through getInstance().getStorage().
 */
package jp.gr.java_conf.siranet.sunshine;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MyApplication extends Application {
    /**
     * Set in onCreate. It stays null until the Application has been created.
     */
    public static Context appContext;

    private String smtpHost, smtpPort;
    private String emailFrom, emailTo;
    private String emailSubject;

    public static boolean reportEnabled;
    /**
     * Closes each report block. Blocks open with "--start--", so several crashes can be stored one
     * after another.
     */
    private static String reportEndMarker = "--Report end--";

    /**
     * Set in onCreate, so getInstance returns null before the Application exists.
     */
    private static MyApplication instance;
    public static MyApplication getInstance(){
        return instance;
    }

    private Storage storage;
    public Storage getStorage(){
        return storage;
    }

    /**
     * Sends message over SMTP without authentication, using the settings read in onCreate.
     * Messaging failures are only printed, not rethrown; a sent report is removed from the prefs.
     */
    public void sendMail(String message){
        LogUtil.logVerbose("MyApplication sendMail");
        try {
            Properties properties = new Properties();
            // SMTPサーバーのホスト名などを設定する
            properties.put("mail.smtp.host", smtpHost);
            properties.put("mail.smtp.auth", "false");
            // SMTPサーバーのポートを設定する
            properties.put("mail.smtp.port", smtpPort);
            // The session is built from only the host, port and auth=false properties, so mail is
            // sent without login.
            Session session = Session.getInstance(properties);
            MimeMessage mimeMessage = new MimeMessage(session);
            // MimeMessageにタイトルをセットする
            mimeMessage.setSubject(emailSubject);
            // MimeMessageに送信元(From)をセットする
            mimeMessage.setFrom(new InternetAddress(emailFrom));
            // 宛先(To)にアドレスをセットする
            // To
            mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailTo));

            mimeMessage.setText(message);

            Transport transport = session.getTransport("smtp");

            transport.connect();
            try {
                transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
            } finally {
                transport.close();
            }
            // Reached only after sendMessage returns. A MessagingException skips this line, so the
            // stored trace and flag stay for the next start.
            getSharedPreferences("Report", MODE_PRIVATE).edit().remove("StackTrace").putBoolean("isExceptionEnd", false).commit();

        } catch (MessagingException e) {
            System.out.println("exception = " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Contextをグローバル変数に格納
        appContext = this;

        LogUtil.logVerbose("MyApplication onCreate");

        instance = this;

        // 共通の設定項目を取得
        SharedPreferences prefs = getSharedPreferences("Report", MODE_PRIVATE);
        // メールの設定
        reportEnabled = prefs.getBoolean("report_enable", false);
        emailFrom = prefs.getString("email_from", "");
        emailTo = prefs.getString("email_to", "");
        emailSubject = prefs.getString("email_subject", "");
        smtpHost = prefs.getString("email_smtp_host", "");
        smtpPort = prefs.getString("email_smtp_port", "");

        LogUtil.logVerbose("mReportEnable " + reportEnabled);
        LogUtil.logVerbose("mEmailFrom " + emailFrom);
        LogUtil.logVerbose("mEmailTo " + emailTo);
        LogUtil.logVerbose("mEmailSubject " + emailSubject);
        LogUtil.logVerbose("mEmailSmtpHost " + smtpHost);
        LogUtil.logVerbose("mEmailSmtpPort " + smtpPort);

        // While reporting is disabled, nothing is sent and no handler is installed. Crashes then
        // fall to the default handler without being recorded.
        if(reportEnabled){
            if(AppUtils.isNetworkAvailable(getApplicationContext())){
                // スタックトレースの読み込み
                String stackTrace = prefs.getString("StackTrace", "");

                // The flag is set only by the handler below, so a mail goes out only when a crash
                // has been recorded.
                boolean isExceptionEnd = prefs.getBoolean("isExceptionEnd", false);
                LogUtil.logVerbose("MyApplication isExceptionEnd " + isExceptionEnd);
                if (isExceptionEnd) {
                    // The mail is sent on its own looper thread because Android does not allow
                    // network access on the main thread.
                    HandlerThread handlerThread = new HandlerThread("sendmail");
                    //スレッドの開始
                    handlerThread.start();
                    //handlerThreadからLooperを取得
                    Looper looper = handlerThread.getLooper();
                    Handler handler = new Handler(looper);

                    //非同期処理開始
                    // まだ保存しているスタックトレースをメール送信する
                    handler.post(new SendMailTask(stackTrace));
                    // The thread ends once the posted send has run.
                    handlerThread.quitSafely();
                }
            }

            // キャッチされない例外を補足
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Wraps the existing default handler. The report is written first, and the earlier
            // handler is then always called from finally.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                // Guards against re-entry. A second call returns early but still goes through the
                // finally block to the default handler.
                private volatile boolean handling = false; // 多重呼ばれを抑制

                public void uncaughtException(Thread thread, Throwable ex) {
                    LogUtil.logVerbose("MyApplication uncaughtException");

                    try {
                        if (handling) return;
                        else handling = true;

                        // The new report is appended after any unsent earlier reports. The header
                        // line holds the time, version code, and then
                        // manufacturer/model/release/SDK/height/width/dpi/language.
                        StringBuffer sb = new StringBuffer();

                        SharedPreferences sp = getSharedPreferences("Report", MODE_PRIVATE);
                        // スタックトレースの読み込み
                        String stackTrace = sp.getString("StackTrace", "");
                        int displayHeight = getResources().getDisplayMetrics().heightPixels;
                        int displayWidth = getResources().getDisplayMetrics().widthPixels;
                        int densityDpi = getResources().getDisplayMetrics().densityDpi;

                        if (!"".equals(stackTrace))
                            sb.append(stackTrace);

                        sb.append("--start--\n")
                                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                        .format(new Date()))
                                .append("\n")
                                .append(AppUtils.getVersionCode(getApplicationContext()))
                                .append("\n")
                                .append(Build.MANUFACTURER)
                                .append("/")
                                .append(Build.MODEL)
                                .append("/")
                                .append(Build.VERSION.RELEASE)
                                .append("/")
                                .append(Build.VERSION.SDK_INT)
                                .append("/")
                                .append(Integer.toString(displayHeight))
                                .append("/")
                                .append(Integer.toString(displayWidth))
                                .append("/")
                                .append(Integer.toString(densityDpi))
                                .append("/")
                                .append(AppUtils.getLocale(MyApplication.this).getLanguage())
                                .append("\n\n")
                                .append(AppUtils.getStackTraceString(ex))
                                .append(reportEndMarker + "\n");
                        // スタックトレースを保存
                        SharedPreferences.Editor editor = sp.edit();
                        // commit writes synchronously, so the report is on disk before the default
                        // handler ends the process.
                        editor.putString("StackTrace", sb.toString());
                        editor.putBoolean("isExceptionEnd", true);
                        editor.commit();

                        LogUtil.logVerbose("MyApplication isExceptionEnd<=true");
                    } finally {
                        defaultHandler.uncaughtException(thread, ex);
                    }
                }
            });
        }

        // Storage is created through its declared no-argument constructor, made accessible so that
        // a non-public one can be called. If any reflection step fails, the error is printed and
        // storage stays null.
        try{
            Class<Storage> cls = Storage.class;
            Constructor<Storage> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            storage = constructor.newInstance();
        }catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class, so run calls the outer instance's sendMail with the settings read in onCreate.
     */
    class SendMailTask implements Runnable {
        private String message;

        SendMailTask(String message){
            this.message = message;
        }

        public void run() {
            sendMail(message);
        }
    }
}
