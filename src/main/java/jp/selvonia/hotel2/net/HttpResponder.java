package jp.selvonia.hotel2.net;

/**
 * HTTPレスポンスを処理するインタフェース
 */
public interface HttpResponder {

    /**
     * HTTPレスポンス後に呼ばれるメソッド
     * @param response レスポンスデータ
     * @param maintenance メンテ中だった場合は true
     */
    abstract void onFinish(String response, boolean maintenance);
}
