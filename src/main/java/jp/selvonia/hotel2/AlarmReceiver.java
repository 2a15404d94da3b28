/*
 * Handles an alarm broadcast by posting a notification from the intent's id, title and text
 * extras, then briefly waking the screen only if NotificationSender reports success.
 */
package jp.selvonia.hotel2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import jp.selvonia.hotel2.util.LogUtil;

public class AlarmReceiver extends BroadcastReceiver {

	public static final String NOTIFICATION_ID_KEY = "alarm_notification_id";
	public static final String NOTIFICATION_TITLE_KEY = "alarm_notification_title";
	public static final String NOTIFICATION_CONTEXT_KEY = "alarm_notification_context";

	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtil.d("LocalPush", "onReceive");

		// A missing id extra gives 0; missing title or text extras come back null and are passed
		// on as they are.
		int id = intent.getIntExtra(NOTIFICATION_ID_KEY, 0);
		String title = intent.getStringExtra(NOTIFICATION_TITLE_KEY);
		String content = intent.getStringExtra(NOTIFICATION_CONTEXT_KEY);

		if (NotificationSender.sendNotification(context, id, title, content,
				null)) {
			wakeSleep(context);
		}

	}

	/**
	 * Takes a dim screen wake lock whose ACQUIRE_CAUSES_WAKEUP flag turns the screen on, with a 60
	 * ms timeout, then releases it straight away.
	 */
	private void wakeSleep(Context context) {

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			final int flags = PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP;

			final String tag = "LocalPush";
			PowerManager.WakeLock wakelock = pm.newWakeLock(flags, tag);
			wakelock.acquire(60);
			wakelock.release();
		}

	}

}
