/*
 * Keeps server endpoint paths, URL scheme prefixes and Google Play links as constants in a class
 * that cannot be instantiated. It also has one helper that builds this app's Play store details
 * link.
 */
package jp.selvonia.hotel2;

import android.content.Context;

import jp.selvonia.hotel2.util.ServerApiUtil;

public class Urls {

    // constructor
    private Urls() {}

    // string
    public static final String SCHEME         = "http://";
    public static final String SCHEME_SECURE  = "https://";
    public static final String AUTH_URI_STRING              = "/api/token/issue";                   // アカウント認証
    public static final String CREATE_USER_URI_STRING       = "/api/user/create";                   // アカウント作成
    public static final String VERSION_CHECK_URI_STRING     = "/api/version/check";                 // アプリバージョンチェック
    public static final String REGISTER_GCM_ID_URI_STRING   = "/api/device/register";               // GCM 登録ID送信
    public static final String ASSIGN_GROUP_ID_URI_STRING   = "/api/groupId/assign";               // グループID割り当て
    public static final String PURCHASE_URI_STRING          = "/api/googleplay/purchase";           // Hotel課金タイミング
    public static final String PURCHASE_FINISH_URI_STRING   = "/api/googleplay/purchase/finish";    // Hotel購入後完了
    public static final String PURCHASE_ERROR_URI_STRING    = "/api/googleplay/purchase/error";     // Hotel購入後エラー
    public static final String STAMINA_NOTICE_URI_STRING   = "/stamina/push/notice/settings";                       // スタミナプッシュ通知設定更新
    public static final String REACTION_PUSH_NOTICE_ID_URI_STRING = "/push/notice/reaction";         // プッシュ通知からゲームに遷移したログをとる
    /**
     * Unlike the API paths above, this is a complete URL, ready to take query parameters.
     */
    public static final String GOOGLE_PLAY_APPS_URI_STRING  = "https://play.google.com/store/apps/details"; // Googleplayへのurl
    public static final String GOOGLE_PLAY_URI_STRING       = "https://play.google.com";            // GooglePlay
    public static final String GAME_TOP_PAGE_URL = "/";
    /**
     * NotificationScheduler tests page URLs with contains, so any URL whose text includes
     * "/mypage/" counts as the my page.
     */
    public static final String GAME_MY_PAGE_URL = "/mypage/";

    

    public static final String DATA_TRANSFER_FINISH_URI_STRING = "/api/dataTransfer/finish";

    // ---<URIGenerate>---
    public static final String getGooglePlayAppUriString(Context context) {
        // Adds an id query parameter holding the runtime package name, the form the store details
        // page takes to pick an app.
        return ServerApiUtil.appendQueryParameter(Urls.GOOGLE_PLAY_APPS_URI_STRING, "id", context.getPackageName());
    }

 }
