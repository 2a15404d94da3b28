/*
 * Handles a refreshed FCM token by registering it with the app server when a user name is known,
 * and otherwise saving it in the FirebaseToken preferences file under refreshedToken. Registration
 * goes through ServerApiUtil.registerGCM with a callback; if the server reports maintenance,
 * returns no true result, or sends a body that is not valid JSON, the token is saved locally
 * instead. Each save overwrites the previous token.
 */
package jp.selvonia.hotel2;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.selvonia.hotel2.net.HttpResponder;
import jp.selvonia.hotel2.util.LogUtil;
import jp.selvonia.hotel2.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FirebaseInstanceIdService の拡張クラス。
 */
public class FirebaseInstanceIDServiceExtension extends FirebaseInstanceIdService {

	public static String PREFERENCES_NAME = "FirebaseToken";
	public static String TOKEN_KEY = "refreshedToken";

	private static final String TAG = FirebaseInstanceIDServiceExtension.class.getSimpleName();

	private AsyncTask<Void, Void, Void> registerTask;

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		LogUtil.i(TAG, "Refreshed token: " + refreshedToken);

		// Null and empty user names both count as no user, so the token is only kept locally.
		if (UserInfo.getInstance().getUserName() != null
				&& !UserInfo.getInstance().getUserName().isEmpty()) {
			sendRegistrationToServer(refreshedToken);
		} else {
			saveTokenToSharedPreferences(refreshedToken);
		}

	}

	private void sendRegistrationToServer(final String token) {

		ServerApiUtil.registerGCM(this, token, new HttpResponder() {
			@Override
			public void onFinish(String responce, boolean maintenance) {
				if (maintenance) {
					LogUtil.w(TAG, "メンテナンス中");
					saveTokenToSharedPreferences(token);
				} else {
					try {
						JSONObject jo = new JSONObject(responce);
						// {"result":true} counts as success and nothing is saved; {"result":false}
						// or a body without result falls through to the local save, and a
						// non-boolean result throws JSONException, which also saves.
						if (jo.has("result") && jo.getBoolean("result")) {
							// 成功
						} else {
							LogUtil.w(TAG, "Failed to register FCM token.");
							saveTokenToSharedPreferences(token);
						}
					} catch (JSONException e) {
						LogUtil.e(TAG, e.getClass().getName());
						LogUtil.e(TAG, e.getMessage());
						saveTokenToSharedPreferences(token);
					}
				}
			}
		});
	}

	/**
	 * commit writes synchronously and replaces any token saved earlier under the same key.
	 */
	private void saveTokenToSharedPreferences(String token) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(TOKEN_KEY, token);
		editor.commit();
	}

}
