/*
 * Downloads one image on a background thread, saves it in the public Pictures directory, registers
 * it with the MediaStore and reports the outcome on the UI thread. doInBackground checks the
 * argument and hands the URL to saveImage, which returns one of four result codes. onPostExecute
 * shows a toast only for RESULT_OK and the same error dialog for every other code, so the three
 * error codes differ only in what is logged. The saved file name is defaultFileName plus an
 * extension chosen from the Content-Type header.
 */
package jp.selvonia.hotel2.net;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.selvonia.hotel2.util.LogUtil;

import network.omo.hotel2.R;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 画像ダウンロードを別スレッドで実行
 */
public final class DownloadImageAsyncTask extends AsyncTask<String, Void, Integer> {

    /** 正常終了 */
    private static final int RESULT_OK = 0;

    /** 画像保存処理 エラー */
    private static final int RESULT_ERROR = 1;

    /** SDカード無し */
    private static final int RESULT_NO_SD_CARD = 2;

    /** 画像保存エラー */
    private static final int RESULT_IO_ERROR = 3;

    /** コンテキスト */
    private final Context context;

    /** ユーザーエージェント */
    private final String userAgent;

    /** 画像ファイル名 */
    private final String defaultFileName;

    /** ロガー用タグ */
    private static final String TAG = DownloadImageAsyncTask.class.getSimpleName();

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param userAgent UserAgentの文字列
     * @param defaultFileName 保存時の画像ファイル名
     */
    public DownloadImageAsyncTask(Context context, String userAgent, String defaultFileName) {
        this.context = context;
        this.userAgent = userAgent;
        this.defaultFileName = defaultFileName;
    }

    /**
     * 画像ダウンロード処理実行
     * @param params 引数は1つであること。 0番目がダウンロード画像URLとする。
     */
    @Override
    protected Integer doInBackground(String... params) {

        // 引数をチェック
        if (params.length < 1) {
            LogUtil.e("画像保存", "params.length=" + params.length);
            // This code is reported through onPostExecute as a failed save.
            return RESULT_ERROR;
        }

        // 端末内へ保存
        return saveImage(params[0]);
    }

    /**
     * 端末内へ保存
     * @param src ダウンロードする画像のURL
     * @return 保存結果
     */
    private int saveImage(String src) {
        // SDカードが無い場合は何もしない
        if (!existSdCard()) {
            // The check runs before any network access, so nothing is downloaded when external
            // storage is not mounted.
            return RESULT_NO_SD_CARD;
        }

        // 画像ディレクトリ取得
        final String dstDirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();

        // ディレクトリが無い場合は作成
        makeDirectory(dstDirName);

        // The destination path is only known once the extension has been read from the response.
        String dstFileName;
        // Both streams start as null so that the finally block closes only those that were
        // actually opened.
        InputStream input = null;
        OutputStream output = null;
        // A new client is made on each call and shut down in the finally block on every path.
        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {

            // タイムアウトの設定
            HttpParams params = httpClient.getParams();
            // Read and connect timeouts are each 5000 ms. A timeout surfaces as an IOException and
            // yields RESULT_IO_ERROR.
            HttpConnectionParams.setSoTimeout(params, 5000);
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpProtocolParams.setUserAgent(params, userAgent);

            LogUtil.d(TAG, src);
            LogUtil.d(TAG, userAgent);

            // リクエスト実行
            HttpResponse response = httpClient.execute(new HttpGet(src));

            // ステータスコードを判定
            StatusLine status = response.getStatusLine();
            // Only 200 is accepted. Any other status, for example 404, returns RESULT_ERROR
            // without reading the body.
            if (status.getStatusCode() != 200) {
                LogUtil.e(TAG, status.toString());
                return RESULT_ERROR;
            }

            // 拡張子判定
            HttpEntity entity = response.getEntity();
            // The header value is matched exactly. "image/gif" gives ".gif" and "image/png" gives
            // ".png"; "image/webp", "image/png; charset=x" or no header fall back to ".jpg".
            Header contentType = entity.getContentType();
            // filetype stays null when the response has no Content-Type header, and that null is
            // later stored as the MIME type.
            String filetype = contentType != null ? contentType.getValue() : null;
            String extension = ".jpg";
            if ("image/gif".equals(filetype)) {
                extension = ".gif";
            }
            else if ("image/png".equals(filetype)){
                extension = ".png";
            }

            LogUtil.d(TAG, String.valueOf(contentType));

            // 該当拡張子を付加
            dstFileName = new File(dstDirName,
                    defaultFileName + extension).toString();

            // ファイルが存在しない場合は新規作成
            createNewFile(dstFileName);
            LogUtil.d(TAG, "src=" + src);
            LogUtil.d(TAG, "dst=" + dstFileName);

            input = entity.getContent();
            output = new FileOutputStream(dstFileName);
            int len;
            byte[] buf = new byte[1024];
            // The body is copied in 1024-byte chunks. read returns -1 at end of stream, which ends
            // the loop.
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
            // Flushing before the MediaStore insert puts all bytes into the file before the entry
            // that points at it is added.
            output.flush();

            // メディアデータベースに登録
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, filetype);
            // The file is registered by its absolute path in the DATA column, with the header
            // value as received as its MIME type.
            values.put(MediaStore.Images.Media.DATA, dstFileName);
            context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            return RESULT_OK;

        } catch (ClientProtocolException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
            return RESULT_IO_ERROR;

        } catch (IOException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
            return RESULT_IO_ERROR;

        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
            return RESULT_ERROR;

        } finally {

            // リソース開放
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getClass().getName());
                    LogUtil.e(TAG, e.getMessage());
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getClass().getName());
                    LogUtil.e(TAG, e.getMessage());
                }
            }

            // コネクションをシャットダウン
            httpClient.getConnectionManager().shutdown();
        }

    }

    /**
     * ファイルが存在しない場合は新規作成する
     * @param fileName PATHを含むファイル名
     * @throws IOException ファイル生成に失敗した場合
     */
    private void createNewFile(String fileName) throws IOException {

        // The file is only created when it is missing, so an existing file is left for the
        // FileOutputStream to overwrite.
        File file = new File(fileName);

        if (!file.exists()) {
            file.createNewFile();
        }
    }

    /**
     * ダウンロード終了後処理
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // 画像保存結果判定
        if (result == RESULT_OK) {
            showImageSaveOk();
        } else {
            showImageSaveError();
        }
    }

    /**
     * SDカードがあるかどうかを判定する
     * @return 判定結果(true=ある false=無い)
     */
    private boolean existSdCard() {

        // SDカードが挿入状態かチェック
        String state = Environment.getExternalStorageState();
        LogUtil.d("Check SD", state);

        // マウントされているかを判定
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * ディレクトリが無い場合、作成する
     * @param dstDirName ディレクトリ名
     */
    private void makeDirectory(String dstDirName) {

        File dir = new File(dstDirName);

        // mkdirs also creates any missing parent directories.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * 画像保存完了を表示
     */
    private void showImageSaveOk() {
        // The short toast needs no user action, unlike the error dialog.
        Toast.makeText(context, context.getString(R.string.image_save_ok_msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * 画像保存失敗を表示
     */
    private void showImageSaveError() {
        // The dialog has a single button, and its listener does nothing further beyond the dialog
        // closing.
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setMessage(context.getString(R.string.image_save_ng_msg))
            .setPositiveButton(context.getString(R.string.dlg_btn_text_positive),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                }
            })
            .show();
    }
}
