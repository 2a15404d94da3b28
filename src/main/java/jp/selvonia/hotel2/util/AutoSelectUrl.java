/*
 * Builds absolute endpoint URLs by concatenating the secure scheme constant from Urls, a fixed
 * host name and a path constant from Urls. Every get_ method except the group-ID one goes through
 * getAppUrl and the app host; group-ID assignment goes to the API host. The Context parameters are
 * accepted but ignored when building URLs. isDebuggable is the only method that reads the Context,
 * checking the package's debuggable flag.
 */
package jp.selvonia.hotel2.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.selvonia.hotel2.Urls;

/**
 * 接続先のURL・ホスト名を返すクラス
 */
public class AutoSelectUrl {

	/**
	 * APP TOKEN URL
	 */
	public static String get_AUTH_URI_STRING(Context context) {
		// Plain concatenation with no separator added, so each Urls path constant must begin with
		// its own slash.
		return getAppUrl(context) + Urls.AUTH_URI_STRING;
	}

	/**
	 * ゲームTOP PAGE URL
	 */
	public static String get_GAME_TOP_PAGE_URL(Context context) {
		return getAppUrl(context) + Urls.GAME_TOP_PAGE_URL;
	}

	/**
	 * ゲームMY PAGE URL
	 */
	public static String get_GAME_MY_PAGE_URL(Context context) {
		return getAppUrl(context) + Urls.GAME_MY_PAGE_URL;
	}
	
	/**
	 *  ユーザ登録URL
	 */
	public static String get_CREATE_USER_URI_STRING(Context context) {
		return getAppUrl(context) + Urls.CREATE_USER_URI_STRING;
	}

	/**
	 * Google Play課金(IAB) 購入開始
	 */
	public static String get_PURCHASE_URI_STRING(Context context) {
		return getAppUrl(context) + Urls.PURCHASE_URI_STRING;
	}
	/**
	 * Google Play課金(IAB) 購入完了
	 */
	public static String get_PURCHASE_FINISH_URI_STRING(Context context) {
		return getAppUrl(context) + Urls.PURCHASE_FINISH_URI_STRING;
	}
	/**
	 * Google Play課金(IAB) 購入エラー通知
	 */
	public static String get_PURCHASE_ERROR_URI_STRING(Context context) {
		return getAppUrl(context) + Urls.PURCHASE_ERROR_URI_STRING;
	}

	/**
	 * PUSH通知（GCM）でGCMのregistrationIDをサーバーAPIに登録する
	 * 「/api/device/register」
	 */
	public static String get_REGISTER_GCM_ID_URI_STRING(Context context) {
		return getAppUrl(context) + Urls.REGISTER_GCM_ID_URI_STRING;
	}

	/**
	 * PUSH通知のリアクションID送信
	 * 「/push/notice/reaction」
	 */
	public static String get_REACTION_PUSH_NOTICE_ID_URI_STRING(Context context) {
		return getAppUrl(context) + Urls.REACTION_PUSH_NOTICE_ID_URI_STRING;
	}

	/**
	 * サーバからversion情報のリクエスト
	 * 「/api/version/check」
	 */
	public static String get_VERSION_CHECK_URI_STRING(Context context) {
        return getAppUrl(context) + Urls.VERSION_CHECK_URI_STRING;
	}

	/**
	 * groupIdの採番リクエスト
	 * 「/api/groupId/assign」
	 */
	public static String get_ASSIGN_GROUP_ID_URI_STRING(Context context) {
		// This is the only endpoint that uses the API host instead of the app host.
		return getOtomeApiUrl(context) + Urls.ASSIGN_GROUP_ID_URI_STRING;
	}

	/**
	 * データ移行完了の通知
	 * 「/api/dataTransfer/finish」
	 */
	public static String get_DATA_TRANSFER_FINISH_URI_STRING(Context context) {
		return getAppUrl(context) + Urls.DATA_TRANSFER_FINISH_URI_STRING;
	}

	/**
	 * スタミナ回復通知設定
	 * 「/stamina/push/notice/settings」
	 */
	public static String get_STAMINA_NOTICE_URI_STRING(Context context) {
		return getAppUrl(context) + Urls.STAMINA_NOTICE_URI_STRING;
	}

    public static String getAppUrl(Context context){
        // The context is unused. Because the scheme constant is joined directly to the host, it
        // must carry the separator between scheme and host.
        return Urls.SCHEME_SECURE + getAppHost();
    }
    public static String getOtomeApiUrl(Context context){
        return Urls.SCHEME_SECURE + getOtomeApihost();
    }

	/**
	 * アプリサーバー FQDN を取得し返す
	 */
	public static String getAppHost() {
		return "app.hotel.example";
	}

	/**
	 * API用 FQDNを取得し返す
	 */
	public static String getOtomeApihost() {
		return "api.hotel.example";
	}

	/**
	 * View用 FQDNを取得し返す
	 */
	public static String getOtomeViewhost() {
		return "view.hotel.example";
	}

	/** 認証サーバー FQDN を取得し返す */
	public static String nxtGetOmoPlanetHost() {
		return "auth.platform.example";
	}

	/**
	 * ログイン時のＵＲＬかどうか判別した結果を返す.
	 */
	public static boolean nxtIsOmoLogin(String url) {
		// The prefix match is exact and case-sensitive, so an http URL or a differently cased host
		// gives false, and a null url throws NullPointerException.
		return url.startsWith("https://portal.hotel.example/_platform_login/");
	}

    public static boolean isDebuggable(Context context)
    {
        boolean debuggable = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // Masks the application flags so that only FLAG_DEBUGGABLE decides the result.
            debuggable = (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch( PackageManager.NameNotFoundException e ) {
            // If the app's own package can't be found, the method falls back to false.
            LogUtil.e( "Debuggable Error: ", e.getMessage() );
        }
        return debuggable;
    }
}
