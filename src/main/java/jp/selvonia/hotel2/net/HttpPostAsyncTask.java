/*
 * Runs an HttpTask's POST off the UI thread and hands the resulting string to an HttpResponder on
 * the UI thread. onPostExecute turns the SERVICE_UNAVAILABLE marker that HttpPostResponseHandler
 * returns for a 503 into the maintenance flag. Any other result, including null, is passed with
 * the flag set to false.
 */
package jp.selvonia.hotel2.net;

import android.os.AsyncTask;

import jp.selvonia.hotel2.util.LogUtil;
import jp.selvonia.hotel2.util.ServerApiUtil;

/**
 * HTTP-POSTリクエストを別スレッドで実行
 */
public final class HttpPostAsyncTask extends AsyncTask<Void, Void, String> {

    /** HTTP-POST実行・結果取得処理を行うクラス */
    private final HttpTask task;
    private final HttpResponder httpResponder;   /** レスポンス処理を行うクラス */

    private static final String TAG = HttpPostAsyncTask.class.getSimpleName();

    /**
     * コンストラクタ
     * @param task HTTPタスク
     * @param httpResponder レスポンス処理を行うクラス
     */
    public HttpPostAsyncTask(HttpTask task, HttpResponder httpResponder) {
        this.task = task;
        this.httpResponder = httpResponder;
    }

    /**
     * HTTP-POSTリクエストを実行し、取得した結果を返す
     */
    @Override
    protected String doInBackground(Void... params) {
        LogUtil.d(TAG, "doInBackground");
        // executePost runs on the background thread, so it is free to block on the network.
        return task.executePost();
    }

    /**
     * HTTP-POST処理終了後、結果をコールバック
     */
    @Override
    protected void onPostExecute(String result) {

        // メンテ中だった場合はtrue
        boolean isMaintenance = ServerApiUtil.SERVICE_UNAVAILABLE.equals(result);

        // The string is passed on unchanged. For a 503 it is the marker, which the responders
        // check for before parsing JSON.
        httpResponder.onFinish(result, isMaintenance);
    }
}
