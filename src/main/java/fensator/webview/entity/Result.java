package fensator.webview.entity;

import android.os.Parcelable;

/**
 * ページへ返す結果です。フィールドがJSONに変換されます。
 */
public interface Result extends Parcelable {

}
