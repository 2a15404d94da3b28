/*
 * Keeps one process-wide AccessToken in memory and mirrors it into the app's private
 * SharedPreferences, in a file named after the package, under four keys. setAccessToken and
 * setDataAll persist through writeToPref, while readFromPref only loads the saved values back into
 * memory and remove clears both copies. As an AbstractPreference it turns the token's four fields
 * into strings in a TransferDataBuilder and rebuilds a token from those strings. getAccessToken
 * returns null until a token has been set or successfully read.
 */
package jp.selvonia.hotel2;

import android.content.Context;
import android.content.SharedPreferences;

import jp.selvonia.hotel2.transfer.TransferDataBuilder;
import jp.selvonia.hotel2.util.LogUtil;

public class AccessTokenSingleton implements AbstractPreference {

	/**
	 * Created eagerly when the class loads, so every caller shares this one instance.
	 */
	private static AccessTokenSingleton instance = new AccessTokenSingleton();
	/**
	 * Null until setAccessToken, a successful readFromPref or setDataAll fills it; remove sets it
	 * back to null.
	 */
	private AccessToken accessToken;

	private AccessTokenSingleton() {

	}

	public static AccessTokenSingleton getInstance() {
		return instance;
	}

	/**
	 * A null token throws before anything changes; otherwise memory is updated first and then
	 * written to preferences, so both hold the same token.
	 */
	public void setAccessToken(Context context, AccessToken newToken)
			throws Exception {

		if (newToken == null) {
			throw new Exception("accessToken=null");
		}

		accessToken = newToken;

		writeToPref(context);
	}

	/**
	 * Uses the same file and keys that readFromPref and remove use; commit writes synchronously
	 * before returning.
	 */
	private void writeToPref(Context context) {
		Context app_context = context.getApplicationContext();
		SharedPreferences pref = context.getSharedPreferences(
				app_context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString("token_type", accessToken.getTokenType());
		editor.putString("access_token", accessToken.getAccessToken());
		editor.putInt("expires_in", accessToken.getExpiresIn());
		editor.putString("refresh_token", accessToken.getRefreshToken());

		editor.commit();
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * Returns false and leaves the in-memory token unchanged if token_type, access_token or
	 * refresh_token is missing. A missing expires_in is not checked and becomes 0, so prefs
	 * holding only the three strings still yield a token with expiresIn 0.
	 */
	public boolean readFromPref(Context context) {
		Context app_context = context.getApplicationContext();
		SharedPreferences pref = context.getSharedPreferences(
				app_context.getPackageName(), Context.MODE_PRIVATE);

		String tokenType;
		{
			tokenType = pref.getString("token_type", null);
			if (tokenType == null) {
				return false;
			}
		}

		String accessToken;
		{
			accessToken = pref.getString("access_token", null);
			if (accessToken == null) {
				return false;
			}
		}

		int expiresIn;
		{
			expiresIn = pref.getInt("expires_in", 0);
		}

		String refreshToken;
		{
			refreshToken = pref.getString("refresh_token", null);
			if (refreshToken == null) {
				return false;
			}
		}

		this.accessToken = new AccessToken(tokenType, accessToken, expiresIn,
				refreshToken);

		return true;
	}

	/**
	 * Removes only the four token keys; any other entries in the same preferences file stay.
	 */
	public void remove(Context context) {
		this.accessToken = null;

		Context app_context = context.getApplicationContext();
		SharedPreferences pref = context.getSharedPreferences(
				app_context.getPackageName(), Context.MODE_PRIVATE);

		pref.edit().remove("token_type").remove("access_token")
				.remove("expires_in").remove("refresh_token").commit();
	}

	@Override
	public void putDataAll(TransferDataBuilder builder) {
		if (null != accessToken) {
			builder.append("token_type", accessToken.getTokenType());
			builder.append("access_token", accessToken.getAccessToken());
			builder.append("expires_in",
					Integer.toString(accessToken.getExpiresIn()));
			builder.append("refresh_token", accessToken.getRefreshToken());
		}
	}

	@Override
	public void setDataAll(Context context, TransferDataBuilder builder) {

		String token_type = builder.getData("token_type");
		String access_token = builder.getData("access_token");
		String expires_in = builder.getData("expires_in");
		String refresh_token = builder.getData("refresh_token");

		if (null == token_type) {
			return;
		}
		if (null == access_token) {
			return;
		}
		if (null == expires_in) {
			return;
		}
		if (null == refresh_token) {
			return;
		}
		try {
			setAccessToken(
					context,
					new AccessToken(token_type, access_token, Integer
							.parseInt(expires_in), refresh_token));
		} catch (Exception e) {
			LogUtil.e(AccessTokenSingleton.class.getSimpleName(),
					e.getMessage());
		}

	}
}
