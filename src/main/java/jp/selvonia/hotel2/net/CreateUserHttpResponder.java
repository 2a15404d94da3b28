/*
 * Handles the server's reply to an OAuth user-creation request for MainActivity. When the
 * maintenance flag is set it shows the maintenance page. An "error" key or unparsable JSON opens
 * ErrorActivity. Otherwise it stores the id, username and password from "entry" in the UserInfo
 * singleton and starts the access-token request, passing the reply to a
 * GetAccessTokenHttpResponder. The token request is therefore only issued after a user has been
 * created and saved.
 */
package jp.selvonia.hotel2.net;

import jp.selvonia.hotel2.UserInfo;
import jp.selvonia.hotel2.activity.ErrorActivity;
import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.util.LogUtil;
import jp.selvonia.hotel2.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuthユーザー作成リクエストに対するレスポンスの処理
 */
public final class CreateUserHttpResponder implements HttpResponder {

    private static final String TAG = CreateUserHttpResponder.class.getSimpleName();

    /** アクティビティ */
    private final MainActivity activity;

    /**
     * コンストラクタ
     * @param activity アクティビティ
     */
    public CreateUserHttpResponder(
            MainActivity  activity) {

        // The activity is used to show the maintenance, error and game screens and to build the
        // next responder.
        this.activity	= activity;
    }

    /**
     * レスポンス処理
     * @param result レスポンス
     * @param maintenance メンテ中だった場合は true
     */
    @Override
    public void onFinish(String result, boolean maintenance) {

        // ログ出力 (レスポンスには認証情報が含まれるため出力しない)
        LogUtil.d(TAG, "onFinish : isMaintenance=" + maintenance);

        // HTTP-503 サービス利用不可エラーだった場合
        if (maintenance) {

            // メンテ出力
            LogUtil.w(TAG, "メンテナンス中");
            // The maintenance page is drawn into the activity's WebView. The return skips parsing,
            // because in this case result holds the maintenance marker string rather than JSON.
            ServerApiUtil.showMaintenance(activity, activity.webView().getWebView());
            return;
        }

        try {

            // Text that is not valid JSON throws JSONException here, and the catch below shows the
            // error screen.
            JSONObject jObj = new JSONObject(result);

            // エラーだった場合
            if (jObj.has("error")) {

                // エラーログ出力
                LogUtil.e(TAG, "onFinish : result=" + result);

                // エラー画面表示
                ErrorActivity.start(activity);
            }
            // 成功だった場合
            else {

                // ログ出力
                LogUtil.d(TAG, "OAuthユーザー作成成功");

                // A missing "entry", "id", "username" or "password" key, or a value of the wrong
                // type, also throws JSONException and ends on the error screen.
                JSONObject jEntry = jObj.getJSONObject("entry");

                // ユーザ情報を取得
                int id = jEntry.getInt("id");
                String username = jEntry.getString("username");
                String password = jEntry.getString("password");

                // ユーザ情報をインスタンス生成
                UserInfo.getInstance().set(activity, id, username, password);

                // アクセストークン取得
                ServerApiUtil.auth(activity, new GetAccessTokenHttpResponder(activity));
            }
        } catch (JSONException e) {

            // エラーログ出力
            LogUtil.e(TAG, "onFinish : " + e.getMessage());

            // エラー画面表示
            ErrorActivity.start(activity);
        }
    }
}
