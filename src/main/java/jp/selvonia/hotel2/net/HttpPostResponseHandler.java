/*
 * Turns an Apache HttpClient response into the string that HttpPostAsyncTask hands to its
 * HttpResponder. Statuses 200, 201, 400 and 401 return the body as text, so error replies reach
 * the responders as JSON that they check for an "error" key. A 503 returns the SERVICE_UNAVAILABLE
 * marker instead of the body, and any other status throws a RuntimeException.
 */
package jp.selvonia.hotel2.net;

import java.io.IOException;

import jp.selvonia.hotel2.util.LogUtil;
import jp.selvonia.hotel2.util.ServerApiUtil;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * HTTP-POSTの結果を処理するクラス
 */
public final class HttpPostResponseHandler implements ResponseHandler<String> {

    /** 文字コード */
    private static final String CHAR_SET = "UTF-8";

    /** ロガー用タグ */
    private static final String TAG = HttpPostResponseHandler.class.getSimpleName();

    /**
     * 取得したレスポンスから文字列を生成して返す
     *
     * @param response レスポンス
     */
    @Override
    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

        LogUtil.d(TAG, "handleResponse");

        // A null response returns null, which HttpPostAsyncTask forwards with the maintenance flag
        // set to false.
        if (response == null) {
            LogUtil.e(TAG, "handleResponse : response=null");
            return null;
        }

        // ステータスコードを取得
        StatusLine statusLine = response.getStatusLine();

        // 何かしら返ってきたものは処理し、レスポンスを返す
        switch (statusLine.getStatusCode()) {

            // 正常時
            case 200:
            // These four cases fall through to one shared branch that returns the body.
            case 201:

            // ステータスコード400 パラメータが不足している場合 → JSON形式でエラーコードが返ってくる
            case 400:

            // ステータスコード401 クライアント認証に失敗したとき → JSON形式でエラーコードが返ってくる
            case 401:

                LogUtil.d(TAG, "status=" + statusLine.toString());
                // UTF-8 is used only when the entity declares no charset of its own.
                return EntityUtils.toString(response.getEntity(), CHAR_SET);

            // サービス利用不可エラー
            case 503:
                LogUtil.w(TAG, "status=" + statusLine.toString());
                // HttpPostAsyncTask compares against this marker to detect maintenance.
                return ServerApiUtil.SERVICE_UNAVAILABLE;

            default:
                LogUtil.e(TAG, "status=" + statusLine.toString());
                // For example, a 500 status gives a message such as "500 : HTTP/1.1 500 Internal
                // Server Error". The exception is unchecked, so it is not covered by the declared
                // throws clause.
                throw new RuntimeException(statusLine.getStatusCode() + " : " + statusLine.toString());
        }
    }
}
