/*
 * Shows a modal error dialog over an otherwise empty screen: start launches this activity from any
 * other, onCreate builds the dialog from string resources, and its single button finishes the
 * activity.
 */
package jp.selvonia.hotel2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.selvonia.hotel2.util.LogUtil;

import network.omo.hotel2.R;

/**
 * エラー画面: エラーメッセージのダイアログを表示し、OKで閉じる。
 */
public final class ErrorActivity extends Activity {

    private static final String TAG = ErrorActivity.class.getSimpleName();

    /**
     * エラー画面を開く
     *
     * @param activity 呼び出し元のアクティビティ
     */
    public static void start(Activity activity) {
        LogUtil.d(TAG, "start from " + activity.getClass().getSimpleName());
        // The caller is not finished here, so it stays beneath this screen.
        activity.startActivity(new Intent(activity, ErrorActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is not cancelable, so Back and outside taps leave it open and the button is
        // the way out.
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setMessage(R.string.error_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dlg_btn_text_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ErrorActivity.this.finish();
                    }
                })
                .show();
    }
}
