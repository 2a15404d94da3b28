/*
 * Connects to the Play in-app billing service (API version 3) and, once connected, recovers
 * purchases that were bought but never consumed. The connection callback stores the remote
 * interface in mService and calls consumeAllPurchases, which reads the owned "inapp" items into a
 * list of PurchaseInfo. recoverPurchase then handles the list one item at a time: it reports the
 * purchase to the server, consumes it when the server accepts it, removes it and recurses until
 * the list is empty, then loads the first page and may play the opening movie. An expired access
 * token goes through onRefreshToken, which renews or re-authenticates and restarts from the same
 * item. mService is shared by every method and is null before connection and after disconnection.
 */
package jp.selvonia.hotel2.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import jp.selvonia.hotel2.AccessToken;
import jp.selvonia.hotel2.AccessTokenSingleton;
import jp.selvonia.hotel2.activity.ErrorActivity;
import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.movie.MovieInfo;
import jp.selvonia.hotel2.net.HttpResponder;
import jp.selvonia.hotel2.transfer.TransferFile;
import jp.selvonia.hotel2.util.LogUtil;
import jp.selvonia.hotel2.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * InApp Billing service
 */
public final class IabService {

	private static final String TAG = IabService.class.getSimpleName();
    private final MainActivity activity;

    /**
     * Set only by IabServiceConnection and dereferenced without a null check, so consumePurchase
     * and consumeAllPurchases must run only after onServiceConnected has fired.
     */
    private IInAppBillingService mService;

    /**
     * Created once per instance; callers bind with the object from getServiceConnection, and its
     * callbacks are what fill and clear mService.
     */
    private final ServiceConnection mServiceConn = new IabServiceConnection();

    // return IInAppBillingService instance
    public IInAppBillingService getService() {
        // Returns null until the service has connected, and again after a disconnect.
        return mService;
    }

    // return ServiceConnection instance
    public ServiceConnection getServiceConnection() {
        return mServiceConn;
    }

    /**
     * The constructor does not bind; mService stays null until the connection passed to the bind
     * call reports success.
     */
    public IabService(MainActivity activity) {
        this.activity = activity;
        this.mService = null;
    }

    /**
     * 購入アイテムの消費処理
     *
     * @param token
     * @param orderId_android
     * @param sku
     */
    public void consumePurchase(String token, String orderId_android, String sku) {

        // Fetched before the remote call so that both the success path and the error path can pass
        // the same web view to ServerApiUtil.
        WebView webView = activity.webView().getWebView();
        try {
            // Response 0 is the billing OK code; any other code, like a RemoteException, is
            // reported with the order id rather than the sku.
            final int consumeResponse = this.mService.consumePurchase(3, activity.getPackageName(), token);
            LogUtil.d(TAG, "consumePurcase:token=" + token + "response=" + consumeResponse);
            if (consumeResponse == 0) {
                ServerApiUtil.purchaseFinish(activity, webView, sku);
            } else {
                LogUtil.e(TAG, "consumePurchase : " + token + " FAILED : response=" + consumeResponse);
                ServerApiUtil.purchaseError(activity, webView, orderId_android);
            }
        } catch (RemoteException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
            ServerApiUtil.purchaseError(activity, webView, orderId_android);
        }
    }

    /**
     * Immutable triple taken from the same index of the three parallel lists returned by
     * getPurchases; non-static, so each instance holds a reference to its IabService.
     */
    class PurchaseInfo {
        private final String sku;
        private final String puchaseData;
        private final String signature;

        public PurchaseInfo(String sku, String puchaseData, String signature) {
            this.sku = sku;
            this.puchaseData = puchaseData;
            this.signature = signature;
        }

        public String getSku() {
            return sku;
        }

        public String getPuchaseData() {
            return puchaseData;
        }

        public String getSignature() {
            return signature;
        }
    }

    /**
     * 穴があいた登録処理を回復させる
     */
    public void consumeAllPurchases() {

        LogUtil.d(TAG, "consumeAllPurchases - 消費漏れ回復処理");

        // Only this one request is made and no continuation token is read afterwards, so recovery
        // covers the items returned in this first response.
        Bundle ownedItems;
        try {
            // Specify a null continuation token to start at the first set of owned items
            ownedItems = this.mService.getPurchases(3, activity.getPackageName(), "inapp", null);
        } catch (RemoteException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
            // 消費処理が出来ない場合は先へ進む
            activity.loadFirstPage();
            return;
        }
        // 0 means success; on any other code recovery is skipped and the first page is loaded
        // directly.
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response != 0) {
            // 購入情報の取得に失敗したのでFirstPageへ
            LogUtil.e(TAG, "getPurchase 失敗 : RESPONSE_CODE=" + response);
            activity.loadFirstPage();
        } else {
            // The three lists are parallel: index i of each describes one purchase, so sku, data
            // and signature at the same index belong together.
            ArrayList<String> skus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            ArrayList<PurchaseInfo> li = new ArrayList<PurchaseInfo>();

            // The loop is bounded by the data list, so the sku and signature lists are expected to
            // be at least as long.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String sku = skus.get(i);
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                li.add(new PurchaseInfo(sku, purchaseData, signature));
            }
            if (li.isEmpty()) {
                LogUtil.d(TAG, "アプリ内課金：未消費アイテムなし");
            } else {
                LogUtil.d(TAG, "アプリ内課金：未消費アイテムあり: " + li.size());
            }
            // Called even for an empty list, so the empty case still reaches loadFirstPage and the
            // opening movie through the base case.
            recoverPurchase(li);
        }
    }

    /**
     * オープニングムービーの再生
     */
    private void openingMoviePlay() {
        // Preferences are reloaded first so both flags reflect the stored state; with alwaysPlay
        // false and played true nothing is played.
        final MovieInfo movieInfo = MovieInfo.getInstance();
        movieInfo.getFromPref(this.activity);
        boolean alwaysPlay = movieInfo.getOpeningMoviePlayAlways();
        boolean played = movieInfo.getOpeningMoviePlayed();
        if (alwaysPlay || !played) {
            this.activity.moviePlay("op", new MediaPlayer.OnCompletionListener() {
                // Runs only when playback completes, so an interrupted movie stays unplayed and is
                // offered again next time.
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // OPムービー再生終了、再生済みとする
                    movieInfo.setOpeningMoviePlayed(activity, true);
                    activity.gaStats.trackEvent("movie", "play_finish", "", 0);
                    TransferFile.getInstance().saveTransferData(activity);
                }
            });
        }
    }

    /**
     * 未消費アイテムを先頭から順に回復処理する
     *
     * @param li
     */

    private void recoverPurchase(final ArrayList<PurchaseInfo> li) {
        // Taken once and captured by the server callback, which runs later.
        final WebView webView = activity.webView().getWebView();
        // Base case of the recursion: every item has been handled, so normal start-up continues.
        if (li.isEmpty()) {
            // 未消費アイテムが無くなり、回復処理完了
            MovieInfo movieInfo = MovieInfo.getInstance();
            // パラメータ取得
            movieInfo.getFromPref(activity);

            activity.loadFirstPage();
            openingMoviePlay();
        } else {
            try {
                // Only the head is processed; the list is shared with the callback, which removes
                // the head and recurses, so one server request is in flight at a time.
                PurchaseInfo purchaseInfo = li.get(0);
                LogUtil.d(TAG, String.format("getPuchaseData: %s, getSignature: %s, getSku: %s", purchaseInfo.getPuchaseData(), purchaseInfo.getSignature(), purchaseInfo.getSku()));
                final String signature = purchaseInfo.getSignature();
                final String sku = purchaseInfo.getSku();
                String purchaseData = purchaseInfo.getPuchaseData();
                // A missing purchaseToken throws to the outer handler below, which only logs, so
                // the chain ends there without loading the first page.
                JSONObject rootJson = new JSONObject(purchaseData);
                final String purchaseToken = rootJson.getString("purchaseToken");
                // orderId is optional; when absent, null is what later error reports receive.
                String orderId_android = null;
                try {
                    orderId_android = rootJson.getString("orderId");
                } catch (JSONException e) {
                    LogUtil.w(TAG, String.format("orderId not found in purchaseData[%s]", purchaseData));
                }
                final String orderId = orderId_android;
                LogUtil.d(TAG, "未消費アイテム回復処理 : 購入結果通知 : purchaseData=" + purchaseData + ", signature=" + signature);
                ServerApiUtil.purchase(
                        activity, purchaseData, signature, new HttpResponder() {
                            public void onFinish(String result, boolean isMaintenance) {
                                // In maintenance neither remove nor recurse happens, so recovery
                                // halts and the remaining items wait for the next connection.
                                if (isMaintenance) {
                                    LogUtil.w(TAG, "メンテナンス中");
                                    ServerApiUtil.showMaintenance(activity, webView);
                                } else {
                                    try {
                                        JSONObject resultJson = new JSONObject(result);
                                        if (resultJson.has("error")) {
                                            if ("expired_token".equals(resultJson.getString("error"))) {
                                                // トークン更新後に同じアイテムから処理をやり直す
                                                onRefreshToken(li);
                                                return;
                                            } else {
                                                LogUtil.e(TAG, "recoverPurchase : error=" + resultJson.getString("error"));
                                                ServerApiUtil.purchaseError(activity, webView, orderId);
                                            }
                                        } else {
                                            // The reply must contain a "result" key that is true;
                                            // a missing key, false, or any other error string each
                                            // lead to purchaseError without consuming.
                                            if(!resultJson.has("result")){
                                                LogUtil.e(TAG,"recoverPurchase : no result value : result="+result);
                                                ServerApiUtil.purchaseError(activity,webView,orderId);
                                            }
                                            else{
                                                if ( !resultJson.getBoolean("result") ) {
                                                    LogUtil.e(TAG, "recoverPurchase : Android Actress Webサーバへの購入結果通知に失敗:result=" + result);
                                                    ServerApiUtil.purchaseError(activity, webView, orderId);
                                                }
                                                else {
                                                    // 消費処理
                                                    final int consumeResponse = IabService.this.mService.consumePurchase(3, activity.getPackageName(), purchaseToken);
                                                    if (consumeResponse == 0) {
                                                        ServerApiUtil.purchaseFinish(activity, webView, sku);
                                                    } else {
                                                        LogUtil.e(TAG, "consumePurchase : " + purchaseToken + " FAILED : response=" + consumeResponse);
                                                        ServerApiUtil.purchaseError(activity, webView, orderId);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        LogUtil.e(TAG, "JSONException:" + e.getMessage());
                                        ServerApiUtil.purchaseError(activity, webView, orderId);
                                    }catch (RemoteException e) {
                                        LogUtil.e(TAG, "RemoteException:" + e.getMessage());
                                        ServerApiUtil.purchaseError(activity, webView, orderId);
                                    }
                                    // 次の処理
                                    li.remove(0);
                                    recoverPurchase(li);
                                }
                            }
                        }
                );
            } catch (JSONException e) {
                LogUtil.e(TAG, e.getClass().getName());
                LogUtil.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * リフレッシュトークンの実行
     *
     * @param li
     */

    private void onRefreshToken(final ArrayList<PurchaseInfo> li) {
        // On success the reply becomes the new AccessToken and recovery restarts with the same
        // list; invalid_grant falls back to full authentication; any other error, or an exception
        // while parsing, opens ErrorActivity.
        ServerApiUtil.refreshToken(activity, new HttpResponder() {

            public void onFinish(String result, boolean isMaintenance) {
                final WebView webView = IabService.this.activity.webView().getWebView();
                if (isMaintenance) {
                    LogUtil.w(TAG, "メンテナンス中");
                    ServerApiUtil.showMaintenance(activity, webView);
                } else {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        if (resultJson.has("error")) {
                            //リフレッシュトークンが使えなくなっている場合は再認証
                            if ("invalid_grant".equals(resultJson.getString("error"))) {
                                ServerApiUtil.auth(activity, new HttpResponder() {

                                    public void onFinish(String result, boolean isMaintenance) {
                                        if (isMaintenance) {
                                            LogUtil.w(TAG, "メンテナンス中");
                                            ServerApiUtil.showMaintenance(activity, webView);
                                        } else {
                                            LogUtil.d(TAG, "auth result received");
                                            try {
                                                // Storing the token before recoverPurchase matters
                                                // because the retried purchase report runs straight
                                                // after and needs the new token.
                                                AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                                                recoverPurchase(li);
                                            } catch (Exception e) {
                                                LogUtil.e(TAG, e.getClass().getName());
                                                LogUtil.e(TAG, e.getMessage());
                                                ErrorActivity.start(activity);
                                            }
                                        }
                                    }
                                });
                            } else {
                                LogUtil.e(TAG, result);
                                ErrorActivity.start(activity);
                            }
                        } else {
                            AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                            recoverPurchase(li);
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                        ErrorActivity.start(activity);
                    }
                }
            }
        });
    }

    /**
     * Each time the binding succeeds, recovery runs again, so unconsumed items are retried at
     * every reconnection.
     */
    public final class IabServiceConnection implements ServiceConnection {

        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "onServiceDisconnected:" + name);
            // Cleared so that later code sees the service as unavailable rather than calling a
            // dead binder.
            IabService.this.mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "onServiceConnected:" + name);
            // asInterface wraps the raw binder in the billing interface that the remote calls
            // above go through.
            IabService.this.mService = IInAppBillingService.Stub.asInterface(service);
            // 未消費回復処理
            consumeAllPurchases();
        }
    }
}
