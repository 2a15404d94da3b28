/*
 * Static helpers for server calls, with no instances. POST requests are built as HttpTask objects
 * and handed to HttpPostAsyncTask, which reports to the caller's HttpResponder. Purchase-result
 * and data-transfer pages are instead loaded straight into a WebView. Version and stamina checks
 * block on a GET and return a value. Shared state comes from two singletons: AccessTokenSingleton
 * supplies the token, which goes into the query string or the body, and UserInfo supplies the user
 * name. Most calls also attach the app headers built by getExtraHeaders.
 */
package jp.selvonia.hotel2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvonia.hotel2.AccessToken;
import jp.selvonia.hotel2.AccessTokenSingleton;
import jp.selvonia.hotel2.MainWebView;
import jp.selvonia.hotel2.Urls;
import jp.selvonia.hotel2.UserInfo;
import jp.selvonia.hotel2.net.HttpPostAsyncTask;
import jp.selvonia.hotel2.net.HttpResponder;
import jp.selvonia.hotel2.net.HttpTask;

import network.omo.hotel2.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバー連携のメソッドを使用するクラス
 */
public final class ServerApiUtil {

    private static final String TAG = ServerApiUtil.class.getSimpleName();

    private static final String PASSWORD_KEY = "password";
    private static final String USERNAME_KEY = "username";
    private static final String USER_ID_KEY = "userId";
    private static final String GRANT_TYPE_KEY = "grant_type";
    private static final String CLIENT_ID_KEY = "client_id";
    private static final String CLIENT_SECRET_KEY = "client_secret";
    private static final String REGISTRATION_ID_KEY = "registrationId";

    private static final String PUSH_NOTICE_ID_KEY = "pushNoticeScheduleId";

    private static final String PURCHASE_DATA_KEY = "purchaseData";
    private static final String DATA_SIGNATURE_KEY = "dataSignature";
    /**
     * Public because the same key names the token both as a URL query parameter
     * (appendAccessToken) and as a POST body parameter (assignGroupId).
     */
    public static final String ACCESS_TOKEN_KEY = "access_token";

    /**
     * 過負荷
     */
    public static final String SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";

    /**
     * Private so the class is used only through its static methods.
     */
    private ServerApiUtil() {

    }

    /**
     * クエリパラメータ追加
     *
     * @param urlString urlString
     * @param key       key
     * @param value     value
     * @return 追加結果
     */
    public static final String appendQueryParameter(String urlString, String key, String value) {

        // Uri.Builder encodes the key and value and joins them with "?" or "&" as needed, so
        // "…/x?p=1" plus ("orderId", "42") becomes "…/x?p=1&orderId=42".
        final Uri.Builder builder = Uri.parse(urlString).buildUpon();
        builder.appendQueryParameter(key, value);
        return builder.build().toString();
    }


    /**
     * アクセストークン追加<br/>
     *
     * @param uriString 元のURL文字列
     * @return アクセストークンを追加したURL文字列
     */
    public static final String appendAccessToken(String uriString) {

        final AccessToken accessToken = AccessTokenSingleton.getInstance().getAccessToken();
        // With no stored token the URL is returned unchanged, so the request still goes out, just
        // without credentials.
        if (accessToken == null) {
            LogUtil.d(TAG, "accessTokenData=null", true);
            return uriString;
        }

        final String token = accessToken.getAccessToken();
        return appendQueryParameter(uriString, ACCESS_TOKEN_KEY, token);
    }

    /**
     * ユーザーを作成します<br/>
     * HttpPostAsyncTaskの引数は空の方を使用します
     *
     * @param context      Context
     * @param httpResponder HttpResponder
     */
    public static void createUser(final Activity context, HttpResponder httpResponder) {

        LogUtil.d(TAG, "createUser");

        // The POST carries no body parameters; only the app headers are added.
        final HttpTask task = new HttpTask(AutoSelectUrl.get_CREATE_USER_URI_STRING(context));
        addExtraHeader(task, context);
        new HttpPostAsyncTask(task, httpResponder).execute();
    }

    /**
     * 認証を行います<br/>
     * HttpPostAsyncTaskの引数は空の方を使用します<br/>
     *
     * @param context      Context
     * @param httpResponder HttpResponder
     */
    public static void auth(final Context context, HttpResponder httpResponder) {

        LogUtil.d(TAG, "auth");

        // Password grant: the credentials come from UserInfo, so they must be set before this
        // call.
        final HttpTask task = new HttpTask(AutoSelectUrl.get_AUTH_URI_STRING(context))
                .addParam(GRANT_TYPE_KEY, "password")
                .addParam(USERNAME_KEY, UserInfo.getInstance().getUserName())
                .addParam(PASSWORD_KEY, UserInfo.getInstance().getPassword())
                .addParam(CLIENT_ID_KEY, "YOUR_CLIENT_ID")
                .addParam(CLIENT_SECRET_KEY, "YOUR_CLIENT_SECRET");
        addExtraHeader(task, context);

        new HttpPostAsyncTask(task, httpResponder).execute();
    }

    /**
     * アクセストークンをリフレッシュします
     *
     * @param context      Context 
     * @param httpResponder HttpResponder
     */
    public static void refreshToken(final Activity context, HttpResponder httpResponder) {

        LogUtil.d(TAG, "refreshToken");

        // HTTP Post 処理の呼び出し
        final HttpTask task = new HttpTask(AutoSelectUrl.get_AUTH_URI_STRING(context))
                .addParam(GRANT_TYPE_KEY, "refresh_token")
                .addParam("refresh_token", AccessTokenSingleton.getInstance().getAccessToken().getRefreshToken())
                .addParam(CLIENT_ID_KEY, "YOUR_CLIENT_ID")
                .addParam(CLIENT_SECRET_KEY, "YOUR_CLIENT_SECRET");
        addExtraHeader(task, context);

        new HttpPostAsyncTask(task, httpResponder).execute();
    }

    private static void addExtraHeader(final HttpTask task, Context context) {

        // getExtraHeaders needs a ContextWrapper, so the plain Context is wrapped first; each
        // header is then copied onto the task.
        final Map<String, String> headers = getExtraHeaders(new ContextWrapper(context));
        for (Map.Entry<String, String> e : headers.entrySet()) {
            task.addHeader(e.getKey(), e.getValue());
        }
    }

    /**
     * 購入を行います<br/>
     * サーバーへの購入を行います
     *
     * @param context       Context
     * @param purchaseData  購入JSON
     * @param dataSignature 購入署名
     * @param httpResponder HttpResponder
     */
    public static void purchase(final Activity context, String purchaseData,
                                String dataSignature, HttpResponder httpResponder) {

        final String userAgent = MainWebView.getUserAgent();

        // 購入リクエストURL
        final String url = appendAccessToken(AutoSelectUrl.get_PURCHASE_URI_STRING(context));

        final HttpTask task = new HttpTask(url)
                .setUserAgent(userAgent)
                .addParam(PURCHASE_DATA_KEY, purchaseData)
                .addParam(DATA_SIGNATURE_KEY, dataSignature);

        LogUtil.d(TAG, "purchase: url=" + url);
        LogUtil.d(TAG, "userAgent=" + userAgent);
        LogUtil.d(TAG, "purchaseData=" + purchaseData);
        LogUtil.d(TAG, "dataSignature=" + dataSignature);
        new HttpPostAsyncTask(task, httpResponder).execute();
    }

    /**
     * 購入の失敗を通知します<br/>
     * サーバーに購入失敗APIをコールします<br/>
     *
     * @param context Context
     * @param orderId orderId
     */
    public static void purchaseError(final Activity context, WebView webView, String orderId) {

        String uriString;

        uriString = AutoSelectUrl.get_PURCHASE_ERROR_URI_STRING(context);

        // orderId is optional; with null the URL carries only the access token.
        if (orderId != null) {
            uriString = appendQueryParameter(uriString, "orderId", orderId);
        }

        // アクセストークン追加
        uriString = appendAccessToken(uriString);

        // This is a page load in the WebView, not a background POST, and unlike purchaseFinish it
        // sends no app headers.
        webView.loadUrl(uriString);
    }

    /**
     * 購入完了通知を行います
     *
     * @param context   Context
     * @param webView   WebView
     * @param productId productId
     */
    public static void purchaseFinish(final Activity context, WebView webView, String productId) {

        String uriString = AutoSelectUrl.get_PURCHASE_FINISH_URI_STRING(context);
        // itemId is always appended; a null productId is passed on to Uri.Builder as is.
        uriString = appendQueryParameter(uriString, "itemId", productId);
        
        // アクセストークンの追加
        uriString = appendAccessToken(uriString);

        LogUtil.d(TAG, "purchaseFinish : sku=" + productId + ", url=" + uriString);
        webView.loadUrl(uriString, getExtraHeaders(context));
    }

    /**
     * GCM登録
     *
     * @param context       Context
     * @param registrationId registrationId
     */
    public static void registerGCM(final Context context, String registrationId, HttpResponder httpResponder) {

        // The log lines below run before the check, so skipped registrations are still logged.
        LogUtil.d(TAG, "registerGCM : regId=" + registrationId);

        final String userAgent = MainWebView.getUserAgent();
        
        LogUtil.d(TAG, "registerGCM : url=" + AutoSelectUrl.get_REGISTER_GCM_ID_URI_STRING(context));
        LogUtil.d(TAG, "registerGCM : UserAgent: " + userAgent);
        LogUtil.d(TAG, "registerGCM : POST registrationId=" + registrationId + "&username=" + UserInfo.getInstance().getUserName());

        // 必須なパラメータがからの場合送らない
        if (registrationId.equals("") || UserInfo.getInstance().getUserName().equals("")) {
            return;
        }

        final HttpTask task = new HttpTask(AutoSelectUrl.get_REGISTER_GCM_ID_URI_STRING(context))
                .setUserAgent(userAgent)
                .addParam(REGISTRATION_ID_KEY, registrationId)
                .addParam(USERNAME_KEY, UserInfo.getInstance().getUserName());

        new HttpPostAsyncTask(task, httpResponder).execute();
    }

    /**
     * プッシュ通知IDの既読IDを送信
     *
     * @param context  Context
     * @param noticeId 通知ID
     */
    public static void sendPushNoticeId(final Context context, String noticeId) {

        LogUtil.d(TAG, "sendPushNoticeId : noticeId=" + noticeId);

        // URLは既読用のを使用する
        final String url = AutoSelectUrl.get_REACTION_PUSH_NOTICE_ID_URI_STRING(context);
        final String userAgent = MainWebView.getUserAgent();
        // The server user ID is the user name with the "sg_" prefix; getStaminaValue builds it the
        // same way.
        final String userId = "sg_" + UserInfo.getInstance().getUserName();

        LogUtil.d(TAG, "sendPushNoticeId : url=" + url);
        LogUtil.d(TAG, "sendPushNoticeId : userAgent: " + userAgent);
        LogUtil.d(TAG, "sendPushNoticeId : userId: " + userId);

        // 必須チェック
        if (noticeId.equals("")) {
            // With an empty noticeId the request is dropped before it is built.
            return;
        }

        final HttpTask task = new HttpTask(url)
                .setUserAgent(userAgent)
                .addParam(PUSH_NOTICE_ID_KEY, noticeId)
                .addParam(USER_ID_KEY, userId);
        // The result is only logged, so callers get no feedback on success or failure.
        new HttpPostAsyncTask(task, new HttpResponder() {

            @Override
            public void onFinish(String result, boolean isMaintenance) {

                LogUtil.d(TAG, "finish to sendPushNoticeId. result: " + result);
            }
        }).execute();
    }

    /**
     * 端末IDとユーザーIDの紐付け<br/>
     *
     * @param userId        userId
     * @param groupId       groupId
     * @param clientDevices クライアント端末IDのリスト
     */
    public static void assignGroupId(final Context context, String groupId, String userId, List<String> clientDevices, HttpResponder httpResponder) {

        LogUtil.d(TAG, "assignGroupId");

        final String userAgent = MainWebView.getUserAgent();
        // Unlike the URL-based calls, this one puts the access token in the POST body, and it
        // needs a stored token because getAccessToken() is dereferenced directly.
        final HttpTask task = new HttpTask(AutoSelectUrl.get_ASSIGN_GROUP_ID_URI_STRING(context))
                .setUserAgent(userAgent)
                .addParam("appId", "YOUR_CLIENT_ID")
                .addParam("userId", userId)
                .addParam(CLIENT_ID_KEY, "YOUR_CLIENT_ID")
                .addParam(CLIENT_SECRET_KEY, "YOUR_CLIENT_SECRET")
                .addParam(ACCESS_TOKEN_KEY, AccessTokenSingleton.getInstance().getAccessToken().getAccessToken());

        // グループID設定
        if (groupId != null && !groupId.isEmpty()) {
            task.addParam("groupId", groupId);
        }

        // クライアント端末ID設定
        if (clientDevices != null && clientDevices.size() > 0) {
            // The device IDs go out as a repeated "installingApp[]" array parameter, and only when
            // the list has entries.
            task.addArrayParam("installingApp[]", clientDevices);
        }

        addExtraHeader(task, context);

        new HttpPostAsyncTask(task, httpResponder).execute();
    }

    /**
     * バージョン名を取得する
     *
     * @param cw ContextWrapper
     * @return バージョン名
     */
    private static String getVersionName(ContextWrapper cw) {

        LogUtil.d(TAG, "getVersionName");

        String appVer;

        try {
            PackageManager pm = cw.getPackageManager();

            // Only versionName is read, so the GET_ACTIVITIES flag has no effect on the result.
            PackageInfo packageInfo = pm.getPackageInfo(cw.getPackageName(), PackageManager.GET_ACTIVITIES);

            appVer = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "getVersionName : " + e.getMessage());

            // A lookup failure yields "", which then appears in the X-APP-VERSION header and the
            // version query.
            appVer = "";
        }

        return appVer;
    }

    /**
     * バージョンチェック<br/>
     *
     * @param cw ContextWrapper
     * @return 更新が必要な場合は"true"、過負荷の場合はSERVICE_UNAVAILABLE、それ以外は"false"
     */
    public static String versionCheck(final ContextWrapper cw) {

        final String userAgent = MainWebView.getUserAgent();
        final String tag = "versionCheck";
        final String url = AutoSelectUrl.get_VERSION_CHECK_URI_STRING(cw);

        LogUtil.d(tag, "バージョンチェック開始 [" + url + "]");
        String isUpdate;

        try {
            final HttpTask task = new HttpTask(url)
                    .setUserAgent(userAgent)
                    .addParam("version", getVersionName(cw));
            // executeGet returns the body directly, so this blocks the calling thread until the
            // server answers.
            final String response = task.executeGet();

            // 過負荷
            if (SERVICE_UNAVAILABLE.equals(response)) {
                isUpdate = SERVICE_UNAVAILABLE;
            } else {

                LogUtil.d(tag, "レスポンス=" + response);

                // A body that is not a JSON object throws JSONException, which is caught below and
                // yields "false".
                final JSONObject jo = new JSONObject(response);

                // 疎通NG
                if (!jo.has("result")) {
                    LogUtil.e(tag, "have no result");
                    isUpdate = "false";
                } else {

                    // 最新版
                    if (jo.getBoolean("result")) {
                        isUpdate = "false";
                        // 最新版以外
                    } else {
                        isUpdate = "true";
                    }
                }
            }
        } catch (JSONException e) {

            LogUtil.e(tag, e.getMessage());
            // Any parse or network failure reports "no update needed", so a broken check never
            // blocks the app.
            isUpdate = "false";

        } catch (Exception e) {
            LogUtil.e(tag, e.getMessage());
            isUpdate = "false";
        }
        return isUpdate;
    }
    
    /**
     * バージョンアップの表示を行います
     * @param activity Activity
     */
    public static void promptVersionUp(final Activity activity) {
    	
    	// The dialog cannot be dismissed, so the only way out is the button, which opens the store
    	// and finishes the activity.
    	new AlertDialog.Builder(activity)
		.setMessage(R.string.prompt_version_up_message)
		.setCancelable(false)
		.setPositiveButton(
				activity.getString(R.string.prompt_version_up_positive),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// GooglePlayへ移動
						openGooglePlay(activity);
						activity.finish();
					}
				}).create().show();
    }
    
    /**
     * GooglePlayを開く
     */
    public static void openGooglePlay(final Activity activity) {
    	final String uriString = Urls.getGooglePlayAppUriString(activity);
		// An ACTION_VIEW intent lets the system pick the app that handles the store URI.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
		activity.startActivity(intent);
    }
    
    /**
     * メンテナンスページを表示します
     * @param activity Activity
     * @param mainWebView メインWebView
     */
    public static void showMaintenance(final Activity activity,
    		final WebView mainWebView) {
    	
    	// A null WebView is only logged; nothing is shown.
    	if (mainWebView == null) {
    		LogUtil.e("showMaintenance", "webView=null");
    		LogUtil.d("showMaintenance", "", true);
    	} else {
    		final String url = AutoSelectUrl.get_GAME_TOP_PAGE_URL(activity);
    		// The game top-page URL is loaded with the app headers.
    		mainWebView.loadUrl(url, getExtraHeaders(activity));
    	}
    }
    
    /**
     * データ引継ぎ完了通知<br/>
     * @param context Context
     * @param webView WebView
     */
    public static void dataTransferFinish(final Activity context, WebView webView) {
        String uriString;

        uriString = AutoSelectUrl.get_DATA_TRANSFER_FINISH_URI_STRING(context);

        // アクセストークン追加
        uriString = appendAccessToken(uriString);

        LogUtil.d(TAG, "dataTransferFinish, url=" + uriString);

        webView.loadUrl(uriString, getExtraHeaders(context));
    }

    /**
     * ContextWrapperを使用して追加ヘッダーを取得
     *
     * @param cw ContextWrapper
     * @return 追加ヘッダー
     */
    public static Map<String, String> getExtraHeaders(ContextWrapper cw) {

        // Three headers in all; the version can be "" when the package lookup fails.
        final Map<String, String> headers = new HashMap<>();
        headers.put("X-APP-VERSION", getVersionName(cw));
        headers.put("X-APP-PLATFORM", "Android");
        headers.put("X-APP-CODE", cw.getString(R.string.app_code));

        return headers;
    }

    /**
     * スタミナ取得
     *
     * @param cw ContextWrapper
     * @return スタミナ値(-1=エラー)
     */
    public static int getStaminaValue(final ContextWrapper cw) {

        // The result is kept as a string and parsed at the end, so every path, including
        // exceptions, returns a number, and -1 marks an error.
        String result = "-1";

        final String userId = "sg_" + UserInfo.getInstance().getUserName();

        String url = AutoSelectUrl.get_STAMINA_NOTICE_URI_STRING(cw);
        // The user ID is concatenated without encoding, and "version" is added as a second query
        // parameter by the task.
        url += "?userId=" + userId;
        LogUtil.d("getStamina", "url=" + url);

        try {
            final String userAgent = MainWebView.getUserAgent();
            final HttpTask task = new HttpTask(url)
                    .setUserAgent(userAgent)
                    .addParam("version", getVersionName(cw));

            final String response = task.executeGet();
            LogUtil.d("getStamina", "response=" + response);

            final JSONObject json = new JSONObject(response);
            if (!json.has("noticeFlag")) {

                LogUtil.e("getStamina", "no noticeFlag");
                result = "-1";

            } else {

                // スタミナ通知フラグ
                final boolean noticeFlag = json.getBoolean("noticeFlag");
                // A flag of false yields 100. Only a raised flag reads "stamina", so
                // {"noticeFlag":true,"stamina":42} returns 42 and {"noticeFlag":false} returns
                // 100.
                int stamina = 100;

                // 通知フラグが立っている場合
                if (noticeFlag) {
                    // A raised flag without "stamina" throws JSONException, leaving result at
                    // "-1".
                    stamina = json.getInt("stamina");
                }

                result = stamina + "";
            }

        } catch (JSONException e) {
            LogUtil.e("getStamina", e.getMessage());
        } catch (Exception e) {
            LogUtil.e("getStamina", e.getMessage());
        }

        return Integer.parseInt(result);
    }
}
