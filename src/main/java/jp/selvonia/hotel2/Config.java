/*
 * Holds app-wide constants: the account deletion feature flag, the display name, a client app
 * identifier and key, the URL scheme and tracking settings.
 */
package jp.selvonia.hotel2;

public class Config {

	/**
	 * アカウント削除機能の有効フラグ
	 */
	public static final boolean ENABLED_ACCOUNT_DELETE = true;

	// アプリ名
	public static final String APP_NAME = "恋愛HOTEL";

	public static final String APP_CLIENTAPP = "hotel2_app";
	// 暗号化クライントシークレットキー
	public static final String APP_CLIENT_SECRET_KEY = "YOUR_CLIENT_SECRET_KEY";
	// URLスキーム
	public static final String APP_SCHEME = "hotel2";

	// PartyTrack
	public static final String PARTY_TRACK_APPKEY = "YOUR_PARTY_TRACK_APPKEY";
	public static final int PARTY_TRACK_APPID = 0;

}
