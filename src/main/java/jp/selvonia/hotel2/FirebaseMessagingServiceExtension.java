/*
 * Turns each incoming FCM message into a notification titled with the app name. Body text and
 * image URL are read from the data payload keys message and mediaUrl, then overwritten by the
 * notification payload's body and icon when that payload exists. A non-empty URL is downloaded and
 * decoded by getBitmapFromUrl, and the result is handed to NotificationSender.sendNotification
 * with a fixed id.
 */
package jp.selvonia.hotel2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.selvonia.hotel2.util.LogUtil;

import network.omo.hotel2.R;

/**
 * FirebaseMessagingService の拡張クラス。
 */
public class FirebaseMessagingServiceExtension extends FirebaseMessagingService {
	private static final String TAG = FirebaseMessagingServiceExtension.class.getSimpleName();

	/** 単一通知を表示する時のID */
	private static final int NOTIFICATION_ID = 1;
	/** Notification Channel ID */
	private static final String NOTIFICATION_CHANNEL_ID = "notification_channel";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		LogUtil.d(TAG, "From: " + remoteMessage.getFrom());

		// メッセージタイトル: getString(R.string.app_name)
		// メッセージ本文: RemoteMessage.Data クラスの値
		// 画像URL: RemoteMessage.Data クラスの値

		String title = getString(R.string.app_name);
		// Stays empty only when neither payload is present; if the data map lacks the message key,
		// get returns null.
		String message = "";
		String imageUri = null;
		Bitmap image = null;

		// Check if message contains a data payload.
		Map<String, String> data = remoteMessage.getData();
		if (data.size() > 0) {
			LogUtil.d(TAG, "FirebaseMessagingService:data = " + data);
			message = data.get("message");
			imageUri = data.get("mediaUrl");
		}

		// Check if message contains a notification payload.
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		// Checked after the data payload, so when both exist the notification's body and icon win
		// even if they are null.
		if (notification != null) {
			LogUtil.d(TAG, "FirebaseMessagingService:notification.body = " + notification.getBody());
			message = notification.getBody();
			imageUri = notification.getIcon();
		}

		// Null or empty URLs skip the download and leave image null.
		if (imageUri != null && !imageUri.isEmpty()) {
			image = getBitmapFromUrl(imageUri);
		}

		LogUtil.d(TAG, "FirebaseMessagingService:title = " + title);
		LogUtil.d(TAG, "FirebaseMessagingService:message = " + message);
		LogUtil.d(TAG, "FirebaseMessagingService:imageUri = " + imageUri);
		LogUtil.d(TAG, "FirebaseMessagingService:image = " + image);

		NotificationSender.sendNotification(this, NOTIFICATION_ID, title, message, image);
	}


	/**
	 * Opens a connection to the URL, decodes the response stream with BitmapFactory and
	 * disconnects in finally whenever a connection was made. Any exception, such as a malformed
	 * URL or an I/O error, is printed and yields null, and decodeStream also returns null when the
	 * bytes are not an image.
	 */
	@Nullable
	private Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;

		try {
			URL url_obj = new URL(url);
			connection = (HttpURLConnection) url_obj.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			// do nothing
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}
}
