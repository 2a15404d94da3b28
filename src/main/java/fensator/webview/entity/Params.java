package fensator.webview.entity;

import android.os.Parcelable;

/**
 * ページからの呼び出しの引数です。<br/>
 * 引数なしのコンストラクタで生成され、JSONの同名のメンバーがフィールドに設定されます。
 */
public interface Params extends Parcelable {

}
