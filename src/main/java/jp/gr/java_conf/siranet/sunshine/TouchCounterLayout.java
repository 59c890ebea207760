/*
 * Abstract layout that logs a SELECT_CONTENT analytics event tagged with screenId on every
 * touch-down reaching it, and counts that down in a per-day tally. Once the tally exceeds the
 * threshold, onInterceptTouchEvent returns true and children stop receiving touches. The tally,
 * threshold and date are static, so all instances share one count. The setters let callers restore
 * saved values.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

/**
 * 広告のタッチ回数を日ごとに数えるレイアウト
 * */
public abstract class TouchCounterLayout extends RelativeLayout {

	private String screenId;
	private FirebaseAnalytics analytics;

	static int touchNum;
	static int threshold = 10;
	static String lastDate;

	Context context;

	public TouchCounterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAnalytics(context, attrs, 0);
	}

	private void initAnalytics(Context context, AttributeSet attrs, int defStyleAttr) {

		this.context = context;
		analytics = FirebaseAnalytics.getInstance(context);
	}

	protected void logSelectContent(String contentId, String contentName, String contentType) {
		if (null != analytics) {
			Bundle params = new Bundle();

			params.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
			params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
			analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				logSelectContent(screenId, screenId, "Ad");

				String today = (String) DateFormat.format("yyyyMMdd", new Date());
				// A null or differing lastDate restarts the count, so the first down of a new day
				// counts as 1.
				if (!today.equals(lastDate)) {
					touchNum = 0;
					lastDate = today;
				}

				// Incremented before the comparison: with threshold 10, the 11th down of the day
				// and every event after it that day are intercepted.
				touchNum++;
				break;
		}

		// しきい値を超えたらタッチを横取りする
		return touchNum > threshold;
	}

	public void setThreshold(int threshold) {
		TouchCounterLayout.threshold = threshold;
	}

	public void setTouchNum(int touchNum) {
		TouchCounterLayout.touchNum = touchNum;
	}

	public void setAdTouchLastDate(String adTouchLastDate) {
		TouchCounterLayout.lastDate = adTouchLastDate;
	}

	public String getLastDate() {
		return lastDate;
	}

	public int getThreshold() {
		return threshold;
	}

	public int getTouchNum() {
		return touchNum;
	}

	public void setScreenId(String screenId) {
		this.screenId = screenId;
	}

}
