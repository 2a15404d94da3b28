/*
 * Schedules local reminders through AlarmManager, driven by the page URLs passed to checkPageUrl.
 * A tiny state machine kept in SharedPreferences tracks them: a tutorial route page marks the
 * first-login key "set", and the next my page visit stores today's date, schedules a reminder for
 * tomorrow at 18:00 and moves the key to "scheduled". A my page visit on any other day cancels
 * that alarm and removes the key. Each alarm is a broadcast to AlarmReceiver carrying id, title
 * and text extras, and the intent type tells the alarms apart. init must come first: checkPageUrl
 * does nothing without an activity.
 */
package jp.selvonia.hotel2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import jp.selvonia.hotel2.util.LogUtil;

import network.omo.hotel2.R;

public class NotificationScheduler
{
	/**
	 * Holds the first-login state ("set", then "scheduled", then removed) and also serves as the
	 * intent type of that alarm, so cancelAlarm can rebuild a matching PendingIntent.
	 */
	private static final String FIRST_LOGIN_KEY = "LN_login";
	private static final String FIRST_LOGIN_DATE_KEY = "LN_login_date";
	private static final String STAMINA_NOTICE_KEY = "LN_stamina";
	
	private Activity activity = null;

	public void init(Activity act)
	{
		activity = act;
	}

	public void checkPageUrl(String url)
	{
		if (activity != null)
		{
			if (url.contains("/tutorial/route/list"))
			{
				// Arms only while no first-login date is stored; that date key is never removed in
				// this class, so once an alarm has been scheduled, later tutorial visits change
				// nothing.
				if (getPref(FIRST_LOGIN_DATE_KEY).isEmpty())
				{
					setPref(FIRST_LOGIN_KEY, "set");
					
					LogUtil.d("LocalPush", "LN_login set");
				}
			}
			else if (url.contains(Urls.GAME_MY_PAGE_URL))
			{
				String state = getPref(FIRST_LOGIN_KEY);
				// getPref yields "" for a missing key, so equals is null-safe here; an empty or
				// unknown state matches neither branch.
				if (state.equals("set"))
				{
					setFirstLogin();
					
					setPref(FIRST_LOGIN_KEY, "scheduled");
				}
				else if (state.equals("scheduled"))
				{
					// Any my page visit on a later day cancels the alarm, even one before its
					// 18:00 trigger. Removing the key leaves the state empty, so neither branch
					// runs again.
					if(!checkPrefDate(FIRST_LOGIN_DATE_KEY))
					{
						cancelAlarm(FIRST_LOGIN_KEY);

						removePref(FIRST_LOGIN_KEY);
					}
				}
			}
		}
	}
	
	private String getCalendarDate(Calendar calender)
	{
		// 日付を String 化
		int year = calender.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based (January gives 0), so these strings are only fit for
		// comparing with each other.
		int month = calender.get(Calendar.MONTH);
		int day = calender.get(Calendar.DAY_OF_MONTH);
		return year + "_" + month + "_" + day;
	}

	private void setFirstLogin()
	{
		LogUtil.d("LocalPush", "setFirstLogin");

		// 現在日付を String 化
		Calendar calender = Calendar.getInstance();
		// The date is saved before the calendar is moved forward, so it records the day of
		// scheduling, which checkPrefDate later compares with.
		setPref(FIRST_LOGIN_DATE_KEY, getCalendarDate(calender));
		
		// calenderを明日の18:00にセット
		calender.add(Calendar.DATE, 1);
		calender.set(Calendar.HOUR_OF_DAY, 18);
		calender.set(Calendar.MINUTE, 0);
		calender.set(Calendar.SECOND, 0);

		// The receiver uses this as the notification id; 100, 101 and 99 keep the three kinds of
		// notice from replacing one another.
		int id = 100;
		Intent intent = new Intent(activity, AlarmReceiver.class);
		intent.setType(FIRST_LOGIN_KEY);
		intent.putExtra(AlarmReceiver.NOTIFICATION_ID_KEY, id);
		intent.putExtra(AlarmReceiver.NOTIFICATION_TITLE_KEY, activity.getString(R.string.app_name));
		intent.putExtra(AlarmReceiver.NOTIFICATION_CONTEXT_KEY, activity.getString(R.string.ln_login_message));

		setAlarm(calender, intent);
	}
	
	private void setStaminaNotice(int stamina)
	{
		LogUtil.d("LocalPush", "setStaminaNotice stamina=" + stamina);

		// calenderをスタミナが100回復する時間にセット
		Calendar calender = Calendar.getInstance();
		
		// Three minutes per missing point, at least one point: stamina 40 gives (100-40)*3 = 180
		// minutes, and stamina 100 or more gives 3 minutes.
		int min = (Math.max(100 - stamina, 1)) * 3;
		calender.add(Calendar.MINUTE, min);

		int id = 101;
		Intent intent = new Intent(activity, AlarmReceiver.class);
		intent.setType(STAMINA_NOTICE_KEY);
		intent.putExtra(AlarmReceiver.NOTIFICATION_ID_KEY, id);
		intent.putExtra(AlarmReceiver.NOTIFICATION_TITLE_KEY, activity.getString(R.string.app_name));
		intent.putExtra(AlarmReceiver.NOTIFICATION_CONTEXT_KEY, activity.getString(R.string.ln_stamina_message));

		setAlarm(calender, intent);
	}

	public void setDebugNotice(int sec, String content)
{
	LogUtil.d("LocalPush", "setDebugNotice sec=" + sec);

	// calenderを sec 秒後にセット
	Calendar calender = Calendar.getInstance();

	calender.add(Calendar.SECOND, sec);

	int id = 99;
	Intent intent = new Intent(activity, AlarmReceiver.class);
	// Sharing the stamina type makes this alarm match the stamina PendingIntent, so each one
	// replaces a pending alarm of the other.
	intent.setType(STAMINA_NOTICE_KEY);
	intent.putExtra(AlarmReceiver.NOTIFICATION_ID_KEY, id);
	intent.putExtra(AlarmReceiver.NOTIFICATION_TITLE_KEY, activity.getString(R.string.app_name));
	intent.putExtra(AlarmReceiver.NOTIFICATION_CONTEXT_KEY, content);

	setAlarm(calender, intent);
}

	/**
	 * Request code 0 for every alarm means PendingIntents differ only by intent type (extras are
	 * not compared). FLAG_UPDATE_CURRENT reuses a match with the new extras, and AlarmManager
	 * replaces its earlier alarm, leaving one pending alarm per type.
	 */
	private void setAlarm(Calendar calender, Intent intent)
	{
		// PendingIntent 作成 AlarmManager 登録
		PendingIntent pending = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		if (am != null)
		{
			// From KitKat on, set() may deliver late, so setExact is needed to fire at the
			// computed time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				am.setExact(AlarmManager.RTC_WAKEUP, calender.getTimeInMillis(), pending);
			}
			else
			{
				am.set(AlarmManager.RTC_WAKEUP, calender.getTimeInMillis(), pending);
			}
			
			LogUtil.d("LocalPush", "set alarm " + intent.getType() + " " + calender.getTime().toString());
		}
	}
	
	private void cancelAlarm(String key)
	{
		Intent intent = new Intent(activity, AlarmReceiver.class);
		intent.setType(key);
		// The same component and type match the PendingIntent made in setAlarm; flags 0 returns
		// that one, or a new equal one if none exists.
		PendingIntent pending = PendingIntent.getBroadcast(activity, 0, intent, 0);
		pending.cancel();
		
		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		if (am != null)
		{
			am.cancel(pending);
		}
		
		LogUtil.d("LocalPush", "cancel (or finished) " + key);
	}

	private SharedPreferences getPreferences()
	{
		if (activity != null)
		{
			Context context = activity.getApplicationContext();
			if (context != null)
			{
				// The file is named after the package, the same file UserInfo writes its account
				// fields to.
				return activity.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			}
		}
		return null;
	}

	private void setPref(String key, String val)
	{
		SharedPreferences pref = getPreferences();
		if (pref != null)
		{
			pref.edit().putString(key, val).apply();
		}
	}

	private void removePref(String key)
	{
		SharedPreferences pref = getPreferences();
		if (pref != null)
		{
			pref.edit().remove(key).apply();
		}
	}

	private String getPref(String key)
	{
		SharedPreferences pref = getPreferences();
		// Falls back to "" both for a missing key and for missing preferences, so callers never
		// see null.
		return pref != null ? pref.getString(key, "") : "";
	}
	
	// true => same
	// false => date_is_different or not set
	private boolean checkPrefDate(String key)
	{
		String nowDate = getCalendarDate(Calendar.getInstance());
		String keyDate = getPref(key);
		
		return nowDate.equals(keyDate);
	}

}
