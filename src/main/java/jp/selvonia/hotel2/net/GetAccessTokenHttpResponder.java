/*
 * Handles the server's reply to the access-token request that follows user creation. It shows the
 * maintenance page when the maintenance flag is set. ErrorActivity is opened for an "error" key,
 * unparsable JSON, or any exception while building or saving the AccessToken.
 * activity.launchGame() runs only after the token has been stored in AccessTokenSingleton. The raw
 * result string, not the parsed object, is passed to AccessToken, so the reply is parsed once here
 * to check for errors and again when the token is built.
 */
package jp.selvonia.hotel2.net;

import jp.selvonia.hotel2.AccessToken;
import jp.selvonia.hotel2.AccessTokenSingleton;
import jp.selvonia.hotel2.activity.ErrorActivity;
import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.util.LogUtil;
import jp.selvonia.hotel2.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アクセストークン取得リクエストに対するレスポンスの処理
 */
public final class GetAccessTokenHttpResponder implements HttpResponder {

    private static final String TAG = GetAccessTokenHttpResponder.class.getSimpleName();

    /** アクティビティ */
    private final MainActivity activity;

    /**
     * コンストラクタ
     * @param activity アクティビティ
     */
    public GetAccessTokenHttpResponder(
            MainActivity  activity) {

        // The activity is the target for the maintenance page, the error screen, token storage and
        // the game launch.
        this.activity	= activity;
    }

    /**
     * レスポンス処理
     * @param result レスポンス
     * @param maintenance メンテ中だった場合は true
     */
    @Override
    public void onFinish(String result, boolean maintenance) {

        // ログ出力 (レスポンスにはアクセストークンが含まれるため出力しない)
        LogUtil.d(TAG, "onFinish : isMaintenance=" + maintenance);

        // HTTP-503 サービス利用不可エラーだった場合
        if (maintenance) {

            // メンテ出力
            LogUtil.w(TAG, "onFinish : メンテナンス中");
            // The return skips JSON parsing, because result holds the maintenance marker string
            // rather than a reply body.
            ServerApiUtil.showMaintenance(activity, activity.webView().getWebView());
            return;
        }

        try {

            // Invalid JSON throws JSONException and leads to the outer catch below.
            JSONObject jObj = new JSONObject(result);

            // エラーだった場合
            if (jObj.has("error")) {

                // エラーログ出力
                LogUtil.e(TAG, "onFinish : " + result);

                // エラー画面表示
                ErrorActivity.start(activity);
            }
            // 成功だった場合
            else {

                // The inner catch takes any exception from building or saving the token, so
                // launchGame is never reached without a stored token.
                try {

                    // アクセストークン生成
                    AccessToken accessToken = new AccessToken(result);

                    // アクセストークンの保存
                    AccessTokenSingleton.getInstance().setAccessToken(activity, accessToken);

                } catch (Exception e) {

                    // エラーログ出力
                    LogUtil.e(TAG, "onFinish : " + e.getMessage());

                    // エラー画面表示
                    ErrorActivity.start(activity);
                    // This return keeps the game from launching after a failed save.
                    return;
                }

                // ゲーム起動
                activity.launchGame();
            }
        } catch (JSONException e) {

            // エラーログ出力
            LogUtil.e(TAG, "onFinish : " + e.getMessage());

            // エラー画面表示
            ErrorActivity.start(activity);
        }
    }
}
