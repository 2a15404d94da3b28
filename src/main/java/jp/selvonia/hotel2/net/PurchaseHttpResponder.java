/*
 * Handles the server's reply to a purchase notification and decides whether the in-app purchase is
 * consumed, reported as failed, or retried with a new token. A maintenance flag shows the
 * maintenance screen. Otherwise the JSON reply is read: result true consumes the purchase through
 * IabService, while result false, an unknown error or an unparsable reply calls purchaseError with
 * the order id. An "expired_token" error refreshes the token and, if the refresh token is also
 * rejected, logs in again; the purchase is then resent with a new responder holding the same data.
 */
package jp.selvonia.hotel2.net;

import android.webkit.WebView;

import jp.selvonia.hotel2.AccessToken;
import jp.selvonia.hotel2.AccessTokenSingleton;
import jp.selvonia.hotel2.activity.ErrorActivity;
import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.service.IabService;
import jp.selvonia.hotel2.util.LogUtil;
import jp.selvonia.hotel2.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseHttpResponder implements HttpResponder {
    private static final String TAG = PurchaseHttpResponder.class.getSimpleName();

    private final MainActivity activity;
    /**
     * purchaseData and dataSignature are kept only to rebuild the purchase request when a retry
     * follows a token refresh.
     */
    private final String purchaseData;
    private final String dataSignature;

    private final WebView webView;
    private final IabService iabService;

    private final String purchaseToken;
    private final String sku;
    private final String orderId;

    public PurchaseHttpResponder(MainActivity activity, String purchaseData, String dataSignature, String purchaseToken, String sku, String orderId) {
        this.activity = activity;
        this.purchaseData = purchaseData;
        this.dataSignature = dataSignature;

        // The WebView and IabService are read from the activity once, at construction.
        webView = activity.webView().getWebView();
        iabService = activity.iabService();

        this.purchaseToken = purchaseToken;
        this.sku = sku;
        this.orderId = orderId;
    }

    @Override
    public void onFinish(String result, boolean isMaintenance) {
        if (isMaintenance) {
            LogUtil.w(TAG, "メンテナンス中");
            ServerApiUtil.showMaintenance(activity, webView);
        } else {
            LogUtil.d(TAG, "server api purchase : " + result);
            try {
                JSONObject resultJson = new JSONObject(result);
                // "error" is checked before "result", so a reply holding both keys is handled as
                // an error, and a reply with neither key does nothing.
                if (resultJson.has("error")) {
                    String error = resultJson.getString("error");
                    if ("expired_token".equals(error)) { // access_token 失効
                        onRefreshToken();
                    } else {    // 予期せぬエラー
                        LogUtil.e(TAG, "onFinish : error=" + resultJson.getString("error"));
                        ServerApiUtil.purchaseError(activity, webView, orderId);
                    }
                } else if (resultJson.has("result")) {
                    // 正常・異常
                    if (resultJson.getBoolean("result")) {
                        iabService.consumePurchase(purchaseToken, orderId, sku);
                    } else {
                        LogUtil.e(TAG, "Android 恋愛HOTEL Webサーバへの購入結果通知に失敗");
                        ServerApiUtil.purchaseError(activity, webView, orderId);
                    }
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, e.getClass().getName());
                LogUtil.e(TAG, e.getMessage());
                ServerApiUtil.purchaseError(activity, webView, orderId);
            }
        }
    }

    /**
     * Failures in this refresh chain open ErrorActivity instead of calling purchaseError, so
     * orderId is not passed on there.
     */
    private void onRefreshToken() {
        ServerApiUtil.refreshToken(activity, new HttpResponder() {
            @Override
            public void onFinish(String result, boolean isMaintenance) {
                if (isMaintenance) {
                    LogUtil.w(TAG, "メンテナンス中");
                    ServerApiUtil.showMaintenance(activity, webView);
                } else {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        if (resultJson.has("error")) {
                            // 異常
                            String error = resultJson.getString("error");
                            // Only "invalid_grant" leads to a fresh login; any other error text
                            // goes straight to ErrorActivity.
                            if ("invalid_grant".equals(error)) {  // refresh_token 失効
                                ServerApiUtil.auth(activity, new HttpResponder() {  // 再度ログイン 自動
                                    @Override
                                    public void onFinish(String result, boolean isMaintenance) {
                                        if (isMaintenance) {
                                            LogUtil.w(TAG, "メンテナンス中");
                                            ServerApiUtil.showMaintenance(activity, webView);
                                        } else {
                                            LogUtil.d(TAG, "auth finished");
                                            try {
                                                // The login body is parsed into the stored token
                                                // before the purchase is resent, so the retry uses
                                                // the new token; a parse failure skips the retry and
                                                // opens ErrorActivity.
                                                AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                                                ServerApiUtil.purchase(activity, purchaseData, dataSignature, new PurchaseHttpResponder(activity, purchaseData, dataSignature, purchaseToken, sku, orderId));
                                            } catch (Exception e) {
                                                LogUtil.e(TAG, e.getClass().getName());
                                                LogUtil.e(TAG, e.getMessage());
                                                // 異常発生、ダイアログ表示へ飛ばす
                                                ErrorActivity.start(activity);
                                            }
                                        }
                                    }
                                });
                            } else {    // 予期せぬエラー
                                LogUtil.e(TAG, result);
                                // 異常発生、ダイアログ表示へ飛ばす
                                ErrorActivity.start(activity);
                            }
                        } else {
                            // A refresh reply without "error" is treated as the new token JSON.
                            AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                            // The retry's reply passes through the same onFinish, so another
                            // expired_token starts another refresh.
                            ServerApiUtil.purchase(activity, purchaseData, dataSignature, new PurchaseHttpResponder(activity, purchaseData, dataSignature, purchaseToken, sku, orderId));
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                        // 異常発生、ダイアログ表示へ飛ばす
                        ErrorActivity.start(activity);
                    }
                }
            }
        });
    }
}
