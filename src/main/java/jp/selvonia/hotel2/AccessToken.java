/*
 * Immutable holder of an OAuth token's four values, built from values given directly or by parsing
 * the server's token JSON, where all four keys are required.
 */
package jp.selvonia.hotel2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuthのアクセストークン
 */
public final class AccessToken {

	private final String tokenType;
	private final String accessToken;
	/**
	 * Token lifetime as sent, in seconds under OAuth; no expiry time is computed here.
	 */
	private final int expiresIn;
	private final String refreshToken;

	/**
	 * Checks nothing: nulls and any lifetime are stored as passed.
	 */
	public AccessToken(String tokenType, String accessToken, int expiresIn, String refreshToken) {
		this.tokenType = tokenType;
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
		this.refreshToken = refreshToken;
	}

	/**
	 * サーバーが返したトークンのJSONから生成します。キーが欠けている場合は例外を投げます。
	 *
	 * @param json トークンのJSON
	 * @throws JSONException JSONでない場合、またはキーが欠けている場合
	 */
	public AccessToken(String json) throws JSONException {
		JSONObject jo = new JSONObject(json);
		this.tokenType = jo.getString("token_type");
		this.accessToken = jo.getString("access_token");
		this.expiresIn = jo.getInt("expires_in");
		this.refreshToken = jo.getString("refresh_token");
	}

	public String getTokenType() {
		return tokenType;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
