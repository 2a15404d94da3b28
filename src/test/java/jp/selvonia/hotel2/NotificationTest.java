/*
 * Local and push notifications. Finishing the tutorial page and then the my-page schedules one
 * login reminder for 18:00 on the next day; the alarm receiver posts it, and a my-page visit on a
 * later day cancels it. Firebase messages become notifications with an optional big picture.
 * Refreshed push tokens are sent to the server, or kept in preferences until a signed-in launch
 * can send them. Page loads are simulated by calling the WebView client's onPageFinished with the
 * app URL plus a path.
 */
package jp.selvonia.hotel2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.host.Host;
import jp.selvonia.hotel2.util.AutoSelectUrl;
import network.omo.hotel2.R;

public class NotificationTest extends AppTestCase {

    @Test
    public void tutorialThenMyPageSchedulesTheLoginReminderWhichPostsAndALaterDayCancels() {
        // The scheduler's Calendar reads the real clock, which Robolectric cannot move: the day
        // changes by crossing the date line (UTC-12, then UTC+14) instead.
        TimeZone zone = TimeZone.getDefault();
        // TimeZone.setDefault is JVM-wide, so the finally block restores the zone for later tests.
        try {
            // In Etc zone names the sign is inverted: Etc/GMT+12 is UTC-12.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            MainActivity activity = launch();
            finished(activity, "/tutorial/route/list");
            finished(activity, "/mypage/");

            List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
            // Exactly one alarm is expected: an RTC_WAKEUP alarm at 18:00:00 local time, on the
            // day of year after today.
            assertEquals(1, alarms.size());
            // "Tomorrow" is computed in the same default zone that the scheduler reads.
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarms.get(0).triggerAtTime);
            assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
            assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
            // %tT formats the time as hours, minutes and seconds.
            assertEquals("18:00:00", String.format("%tT", at));

            // Robolectric does not fire alarms, so the alarm's saved intent is handed to the
            // receiver directly. The posted notice must carry the app name and the login text,
            // open MainActivity when tapped, and take a wake lock tagged LocalPush.
            new AlarmReceiver().onReceive(app, shadowOf(alarms.get(0).operation).getSavedIntent());
            Notification notice = notifications().get(0);
            assertEquals(app.getString(R.string.app_name), shadowOf(notice).getContentTitle());
            assertEquals(app.getString(R.string.ln_login_message), shadowOf(notice).getContentText());
            assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
            PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
            assertEquals("LocalPush", shadowOf(wake).getTag());

            // Going from UTC-12 to UTC+14 moves the local clock 26 hours ahead, so the same
            // instant falls on a later date. A my-page visit on that day removes the pending
            // reminder.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            finished(activity, "/mypage/");
            assertTrue(alarms().isEmpty());

            // Schedules an alarm 30 seconds out. The range allows up to one second to pass between
            // scheduling and reading the clock, for example 29 500 ms.
            activity.getPushScheduler().setDebugNotice(30, "debug");
            long in = alarms().get(0).triggerAtTime - Calendar.getInstance().getTimeInMillis();
            assertTrue(in > 29000 && in <= 30000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void myPageWithoutTutorialSchedulesNothingAndOnTheSameDayKeepsTheReminder() {
        // Without the tutorial first, the my-page schedules nothing. After the tutorial, two
        // my-page visits on the same day still leave a single alarm.
        MainActivity activity = launch();
        finished(activity, "/mypage/");
        assertTrue(alarms().isEmpty());
        finished(activity, "/tutorial/route/list");
        finished(activity, "/mypage/");
        finished(activity, "/mypage/");
        assertEquals(1, alarms().size());
    }

    @Test
    public void pushMessageIsShownWithTheAppNameTheMessageAndItsImage() {
        // The data extras "message" and "mediaUrl" are fed to the messaging service. The
        // notification appears after background work, so the test waits up to 5000 ms for it.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("message", "新活動開始了");
        push.putExtra("mediaUrl", server.imageUrl("event"));
        Robolectric.buildService(FirebaseMessagingServiceExtension.class, push).create().startCommand(0, 1);

        Host.waitFor(() -> !notifications().isEmpty(), 5000);
        Notification notice = notifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notice).getContentTitle());
        assertEquals("新活動開始了", shadowOf(notice).getContentText());
        assertNotNull(shadowOf(notice).getBigPicture());
        // The image was fetched from the test server exactly once.
        assertEquals(1, server.requests("/images/event.png").size());
    }

    @Test
    public void notificationPayloadWinsOverDataAndAnImageThatFailsIsLeftOut() {
        // The data and notification payloads arrive together. The notification body replaces
        // "message", an icon URL that fails to load leaves no big picture, and the data's mediaUrl
        // is never requested.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("message", "data");
        push.putExtra("mediaUrl", server.imageUrl("event"));
        push.putExtra("gcm.notification.body", "體力已恢復");
        push.putExtra("gcm.notification.icon", "https://app.hotel.example/images/missing.jpg");
        Robolectric.buildService(FirebaseMessagingServiceExtension.class, push).create().startCommand(0, 1);

        Host.waitFor(() -> !notifications().isEmpty(), 5000);
        assertEquals("體力已恢復", shadowOf(notifications().get(0)).getContentText());
        assertNull(shadowOf(notifications().get(0)).getBigPicture());
        assertTrue(server.requests("/images/event.png").isEmpty());
    }

    @Test
    public void refreshedTokenIsSentToTheServerForTheSignedInUser() {
        launch();
        // After a signed-in launch, a refresh sends the current instance-id token to the server
        // and the saved copy is removed; savedToken() gives "" when the key is absent.
        tokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.registrationOf(UserInfo.getInstance().getUserName()));
        assertEquals("", savedToken());
    }

    @Test
    public void tokenIsKeptForTheNextLaunchWhenNoUserIsSignedInOrTheServerIsInMaintenance() {
        UserInfo.getInstance().getFromPref(app); // a new process: nobody signed in
        // With nobody signed in, the token is saved for later and no registration request is made.
        tokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), savedToken());
        assertTrue(server.requests("/api/device/register").isEmpty());

        // The next launch sends and clears the saved token, and a refresh during maintenance saves
        // it again.
        launch();
        assertEquals("", savedToken());
        server.setMaintenance(true);
        tokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), savedToken());
    }

    private void tokenRefresh() {
        // Runs the instance-id service on a token-refresh intent, then settles its background work
        // before the checks.
        Robolectric.buildService(FirebaseInstanceIDServiceExtension.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        Host.settle();
    }

    private String savedToken() {
        // Reads the token from the service's own preferences file, with "" when the key is
        // missing.
        return app.getSharedPreferences(FirebaseInstanceIDServiceExtension.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(FirebaseInstanceIDServiceExtension.TOKEN_KEY, "");
    }

    /**
     * Simulates a finished page at the app's base URL plus a path, which is what the reminder
     * scheduling reacts to.
     */
    private static void finished(MainActivity activity, String path) {
        WebView view = activity.getWebViewBridge();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, AutoSelectUrl.getAppUrl(activity) + path);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Lists the alarms currently pending on the shadow AlarmManager; a cancelled alarm no
        // longer appears.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
