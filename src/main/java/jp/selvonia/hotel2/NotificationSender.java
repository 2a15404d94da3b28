/*
 * Posts a local notification. sendNotification makes sure the notification channel exists on
 * Android O and later, then passes a notification from buildNotification to NotificationManager
 * under the given id. The built notification plays the default sound, opens MainActivity when
 * tapped, and shows the optional image as a large icon and an expanded picture.
 */
package jp.selvonia.hotel2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.util.LogUtil;

import network.omo.hotel2.R;

public class NotificationSender
{
    private static final String NOTIFICATION_CHANNEL_ID = "notification_local";

    public static Boolean sendNotification(Context context, int id, String title, String content,
                                           Bitmap image)
    {
        // Stays false only when the notification service cannot be obtained; otherwise it is set
        // to true once notify has been called.
        Boolean result = false;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
        {
            // Creating a channel that already exists is allowed, so this runs on every send; it
            // does not reset importance the user has changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "通知設定",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("活動和體力恢復時將會推送通知");
                channel.enableLights(true);
                channel.enableVibration(true);

                manager.createNotificationChannel(channel);
            }

            // Posting again with the same id replaces the notification already shown under that
            // id.
            manager.notify(id, buildNotification(context, title, content, image));

            result = true;
        }

        return result;
    }

    private static Notification buildNotification(Context context, String title, String content,
                                                  Bitmap image)
    {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP reuses a MainActivity already in the task and finishes any activities above
        // it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and the same intent for every notification, so they all share one
        // PendingIntent. It stays usable after a tap, so every notification still opens the app.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                                                                intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id must match the one created in sendNotification, or on O and later the
            // notification is not shown.
            builder = new Notification.Builder(context,
                                               NOTIFICATION_CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder.setContentTitle(title)
               .setContentText(content)
               .setSmallIcon(R.drawable.icon)
               .setSound(defaultSound)
               .setDefaults(Notification.DEFAULT_LIGHTS)
               .setContentIntent(pendingIntent)
               .setAutoCancel(true);
        // Without an image the notification keeps only the small icon and text; BigPictureStyle
        // needs Jelly Bean.
        if (image != null)
        {
            builder.setLargeIcon(image);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(image));
            }
        }
        LogUtil.d("Notification", "Notification build title=" + title + " content=" + content);

        // build() exists from Jelly Bean; older releases only offer getNotification().
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ?
                builder.build() : builder.getNotification();
    }
}
