/*
 * Steers each navigation of the main WebView: a URL is loaded in place, handed to an external app,
 * reloaded with an identifier query parameter added, or run natively as an application: command
 * that starts an in-app purchase or a data transfer. A load error records the URL in failingUrl,
 * and the navigation callbacks then skip that URL until onPageFinished reports another page. HTTP
 * auth challenges with the two token realms get a new access token through ServerApiUtil and
 * reload the page with it in the query. currentUrl, appUrl and dontResend carry state from one
 * callback to the next.
 */
package jp.selvonia.hotel2;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvonia.hotel2.activity.ErrorActivity;
import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.movie.MovieInfo;
import jp.selvonia.hotel2.net.HttpResponder;
import jp.selvonia.hotel2.net.VersionCheckAsyncTask;
import jp.selvonia.hotel2.transfer.TransferFile;
import jp.selvonia.hotel2.util.AutoSelectUrl;
import jp.selvonia.hotel2.util.LogUtil;
import jp.selvonia.hotel2.util.ServerApiUtil;

import network.omo.hotel2.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

import fensator.webview.exception.SkipDomainCheckRuntimeException;

/**
 * All side effects go through the MainActivity passed in: it starts external activities, error
 * screens and billing intents, and supplies the extra headers used on every reload.
 */
final class MainWebViewClient extends WebViewClient {
    private static final String TAG = MainWebViewClient.class.getSimpleName();

    /**
     * URLs with this scheme are never loaded; onAppFnc reads their query as a command.
     */
    private static final String SCHEME_APPLICATION = "application";
    private static final String SCHEME_MAILTO = "mailto";

    /**
     * Realm values compared in onReceivedHttpAuthRequest: the first leads to a token refresh, the
     * second to a full auth.
     */
    private static final String EXPIRED_TOKEN = "expired_token";
    private static final String INVALID_TOKEN = "invalid_token";

    private final MainActivity activity;

    /**
     * Stays set only when OK is pressed in a resubmission dialog that had no resend message; while
     * set, OK in any later dialog sends this stored message and neither of its own.
     */
    private Message dontResend;

    /**
     * Only onReceivedError sets this. From then on, every callback drops that exact URL, until
     * another page finishes loading.
     */
    private String failingUrl;
    /**
     * Last non-null URL seen by shouldOverrideUrlLoading, onPageStarted or onPageFinished;
     * loadByNewAccessToken falls back to it when WebView.getUrl() returns null.
     */
    private String currentUrl;
    /**
     * Last application: URL that was run. The same string arriving again is dropped, so a command
     * seen by both shouldOverrideUrlLoading and onPageStarted runs once; it is only replaced by a
     * different command URL, so repeating the exact same command does nothing.
     */
    private String appUrl;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    public void destroy() {
        // nothing todo
    }

    /**
     * ホスト外に対するチェック
     * @param url
     * @return
     */
    private boolean isOutsideHost(String url) {
        // A URL counts as inside when its host equals one of the four configured hosts or
        // nxtIsOmoLogin accepts the whole URL. A URL with no host, such as about:blank, gets a
        // null host, fails every equals check and is outside unless that last check accepts it.
        final Uri uri = Uri.parse(url);
        final String host = uri.getHost();
        return !(AutoSelectUrl.getAppHost().equals(host) ||
                AutoSelectUrl.getOtomeApihost().equals(host) ||
                AutoSelectUrl.getOtomeViewhost().equals(host) ||
                AutoSelectUrl.nxtGetOmoPlanetHost().equals(host) ||
                AutoSelectUrl.nxtIsOmoLogin(url));
    }

    private void openByBrowser(String url) {
        // Goes to whatever activity handles ACTION_VIEW for the URL; startActivity throws
        // ActivityNotFoundException when none does.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        activity.startActivity(intent);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Checks run in a fixed order and the first match wins. Returning true means this client
        // handled the URL and the WebView does not load it; false lets the WebView load it.
        LogUtil.i(TAG, "shouldOverrideUrlLoading : " + url);

        // A URL that failed before is swallowed here, so the WebView does not retry it until
        // another page has loaded.
        if (((url != null) && (failingUrl != null)) && url.equals(this.failingUrl)) {
            return true;
        }

        if (url != null) {
            // これまで表示していた URL を保持する．
            currentUrl = url;
        }

        // newURI gives null, and opens ErrorActivity, for a string java.net.URI rejects, for
        // example one containing a space; isAppFnc and isMailTo are then false and the later
        // checks work on the raw string with android.net.Uri.
        final URI uri = newURI(url);

        if (isAppFnc(uri)) {
            // The duplicate is swallowed without running the command again.
            if (url.equals(appUrl)) {
                LogUtil.w(TAG, "shouldOverrideUrlLoading : dupe called url=" + url);
                return true;
            }

            // Set before onAppFnc runs, so if onPageStarted later sees this same URL it stops the
            // load and does not run the command a second time.
            appUrl = url;

            onAppFnc(view, uri);

            return true;
        }

        // The string is parsed again here; mailto: links go to an external app instead of loading.
        if (isMailTo(newURI(url))) {
            onMailTo(url);

            return true;
        }

        // Comes after the scheme checks, so application: and mailto: URLs, which have no host,
        // never reach this branch.
        if (isOutsideHost(url)) {
            // ホスト外はそのままブラウザを起動

            openByBrowser(url);
            return true;
        }

        // Pages on the view host must carry identifier. When it is missing, the URL is rebuilt
        // from scheme, host and path plus every existing query pair and
        // identifier=Config.APP_CLIENTAPP, and loaded with the extra headers; that load returns
        // here with identifier present and then loads normally. Because authority is set from
        // getHost(), a port, user info or fragment is not carried over, and the order of the old
        // pairs follows the HashMap.
        if (isOtomeViewHost(url)) {
            final Uri urlParam = Uri.parse(url);
            final Map<String, String> params = this.getQueryMap(urlParam.getEncodedQuery());
            if (!params.containsKey("identifier")) {
                // 必須パラメータの‘identifier’がurlクエリに含まれてないなら、追加してリロードする。
                final Uri.Builder argBuilder = new Uri.Builder();
                argBuilder.scheme(urlParam.getScheme())
                        .authority(urlParam.getHost())
                        .path(urlParam.getPath());
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    argBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                argBuilder.appendQueryParameter("identifier", Config.APP_CLIENTAPP);
                url = argBuilder.toString();
                view.loadUrl(url, ServerApiUtil.getExtraHeaders(activity));

                return true;
            }
        }

        // Any in-host URL that needed no change loads normally.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Covers loads that did not pass through shouldOverrideUrlLoading, such as loadUrl calls;
        // the load is already under way here, so each branch that takes over calls stopLoading
        // first.
        LogUtil.i(TAG, "onPageStarted : " + url);

        /**
         * 一度ロードに失敗したURLは処理しない
         */
        if (((url != null) && (failingUrl != null)) && url.equals(this.failingUrl)) {
            return;
        }

        /*
         * これから表示する URL が application: で始まっているならば，
         * 読み込みを停止し，例外を投げて画面遷移を中断する．
         */
        final URI uri = newURI(url);

        // Both the duplicate path and the normal path end by throwing, so nothing below runs for a
        // command URL.
        if (isAppFnc(uri)) {
            view.stopLoading();

            if (url.equals(appUrl)) {
                LogUtil.w(TAG, "onStart : dupe called url=" + url);

                throw new SkipDomainCheckRuntimeException();
            }

            appUrl = url;

            onAppFnc(view, uri);

            throw new SkipDomainCheckRuntimeException();
        }

        // Stored only after the application: check, so a command URL never becomes currentUrl in
        // this callback.
        if (url != null) {
            // これまで表示していた URL を保持する．
            currentUrl = url;
        }

        // An outside URL is stopped and given to an external app; the WebView keeps showing the
        // previous page.
        if (isOutsideHost(url)) {
            view.stopLoading();
            openByBrowser(url);

            return;
        }

        // Same rebuild as in shouldOverrideUrlLoading, with the started load stopped before the
        // new one begins.
        if (isOtomeViewHost(url)) {
            final Uri urlParam = Uri.parse(url);
            final Map<String, String> params = this.getQueryMap(urlParam.getEncodedQuery());
            if (!params.containsKey("identifier")) {
                // 必須パラメータの‘identifier’がurlクエリに含まれてないなら、追加してリロードする。
                final Uri.Builder argBuilder = new Uri.Builder();
                argBuilder.scheme(urlParam.getScheme())
                        .authority(urlParam.getHost())
                        .path(urlParam.getPath());
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    argBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                argBuilder.appendQueryParameter("identifier", Config.APP_CLIENTAPP);
                url = argBuilder.toString();

                view.stopLoading();
                view.loadUrl(url, ServerApiUtil.getExtraHeaders(activity));

                return;
            }
        }

        // Reached only for in-host pages whose query needs no change.
        view.setVisibility(View.VISIBLE);
        view.setFocusable(true);

        {
            LogUtil.d(TAG, "onPageStarted : isGameTopUrl: " + isGameTopUrl(url));

            // ゲームTOPページなら何もしない。
            if (!isGameTopUrl(url)) {
                // For any page but the game top, the WebView background turns white and imageView1
                // is hidden; on the game top nothing here changes, so the image stays as other
                // code left it.
                activity.getWebViewBridge().setBackgroundColor(Color.WHITE);

                // 背景設定
                LogUtil.d(TAG, "set white on webView background.");
                final ImageView back = (ImageView) activity.findViewById(R.id.imageView1);
                back.setVisibility(View.INVISIBLE);
            }
        }
    }


    private boolean isOtomeViewHost(String url) {
        final Uri uri = Uri.parse(url);
        final String host = uri.getHost();

        return AutoSelectUrl.getOtomeViewhost().equals(host);
    }

    /**
     * Compares paths only, so host and query are ignored. A null path, or a URL that is not a
     * valid URI, gives false.
     */
    private boolean isGameTopUrl(String url) {
        // パスが含まれていないURLの場合、NullPointerExceptionになる。
        final URI uri = newURI(url);
        String pathOfUrl = uri == null ? null : uri.getPath();
        if (pathOfUrl == null) {
            LogUtil.e(TAG, "Path is null. url=" + url);
        } else {

            String pathOfGameTop = newURI(AutoSelectUrl.get_GAME_TOP_PAGE_URL(activity)).getPath();

            final boolean flag = pathOfUrl.equals(pathOfGameTop);

            LogUtil.d(TAG, "pathOfUrl=" + pathOfUrl + ", pathOfGameTop=" + pathOfGameTop
                    + ", flag=" + flag);

            return flag;
        }

        return false;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        // A finish for the failing URL stops the view and keeps failingUrl set; any other finished
        // URL clears it, which is the only place failingUrl is reset.
        LogUtil.i(TAG, "onPageFinished : url=" + url);

        if (((url != null) && (failingUrl != null)) && url.equals(this.failingUrl)) {
            view.stopLoading();
            return;
        }
        failingUrl = null;
        // The push scheduler and the transfer data are updated on every finished page except the
        // failing one.
        activity.getPushScheduler().checkPageUrl(url);

        if (url != null) {
            currentUrl = url;
        }

        // Runs before the view is shown, on each finished page.
        TransferFile.getInstance().saveTransferData(activity);

        view.setVisibility(View.VISIBLE);
        view.setFocusable(true);
    }

    /**
     * Records the URL, stops loading and opens ErrorActivity; the navigation callbacks and the
     * auth callback then skip that URL until a different page finishes.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrlOrCurrentPage) {
        LogUtil.e(TAG, "onReceivedError:"+errorCode+":"+ description+":"+failingUrlOrCurrentPage);
        /* ロード失敗したURLを保持 */
        failingUrl = failingUrlOrCurrentPage;

        /* 現在のロードを停止 */
        view.stopLoading();

        ErrorActivity.start(activity);
    }

    /**
     * Null or empty query gives an empty map. The encoded query is split first, then each key and
     * value is decoded. A later duplicate key overwrites an earlier one. For example, "a=1&b&a=3"
     * gives {a=3, b=""}.
     */
    private Map<String, String> getQueryMap(String query) {

        if (query == null || query.isEmpty()) {
            return new HashMap<String, String>();
        }

        // [key1=val1, key2=val2,...]に分割
        String[] querys = query.split("&");
        Map<String, String> queryMap = new HashMap<String, String>();

        // [[key1, val1], [key2, val2], ...]に分割
        for (String param : querys) {
            // Limit 2 keeps any further = in the value, so a=b=c maps a to b=c.
            String[] splitted = param.split("=", 2);
            queryMap.put(Uri.decode(splitted[0]), splitted.length > 1 ? Uri.decode(splitted[1]) : "");
        }
        return queryMap;
    }

    // 新しいアクセストークンのパラメータを加えてリロード
    private void loadByNewAccessToken(WebView webView) {
        // 今表示してるWebViewのURLにトークン付加日
        String url = null;
        // Chooses the page to reload: while the opening movie has not been played, the my page
        // URL; otherwise the view's current URL. If the chosen URL is null, currentUrl is used,
        // then the game top URL.
        MovieInfo movieInfo = MovieInfo.getInstance();
        movieInfo.getFromPref(activity);
        boolean isOpningMoviePlayed = movieInfo.getOpeningMoviePlayed();
        url = webView.getUrl();

        if (!isOpningMoviePlayed) {
            url = AutoSelectUrl.get_GAME_MY_PAGE_URL(activity);
        }

        // webView.getUrlで取得したURLがNULLの場合は、前回のURLを使う
        if (url == null) {
            if (currentUrl != null) {
                url = currentUrl;
            } else {
                // ゲームTOPページにする
                url = AutoSelectUrl.get_GAME_TOP_PAGE_URL(activity);
            }
        }

        // Rebuilds the URL with any old access token removed and the current token appended as the
        // last parameter. As with the identifier rebuild, only scheme, host, path and query are
        // carried over.
        final Uri urlParam = Uri.parse(url);
        final Map<String, String> params = this.getQueryMap(urlParam.getEncodedQuery());
        if (params.containsKey(ServerApiUtil.ACCESS_TOKEN_KEY)) {
            // 現在のトークンがついているなら削除する
            params.remove(ServerApiUtil.ACCESS_TOKEN_KEY);
        }
        final Uri.Builder argBuilder = new Uri.Builder();
        argBuilder.scheme(urlParam.getScheme())
                .authority(urlParam.getHost())
                .path(urlParam.getPath());
        for (Map.Entry<String, String> entry : params.entrySet()) {
            argBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // Reads whatever token is in AccessTokenSingleton, so each caller stores the new token
        // before calling this method.
        final AccessToken token = AccessTokenSingleton.getInstance().getAccessToken();
        argBuilder.appendQueryParameter(ServerApiUtil.ACCESS_TOKEN_KEY, token.getAccessToken());
        url = argBuilder.toString();
        LogUtil.d(TAG, "refreshToken : path = " + urlParam.getPath());
        webView.loadUrl(url, ServerApiUtil.getExtraHeaders(activity));
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, HttpAuthHandler handler,
                                          String host, String realm) {
        // For the two token realms the challenge is answered by renewing the token in the
        // background and reloading the page with it in the query, not through the handler.
        LogUtil.i(TAG, "onReceivedHttpAuthRequest : realm=" + realm);
        /**
         * 一度ロードに失敗したURLは処理しない
         */
        String url = view.getUrl();
        // Uses the view's current URL, which is null before any page has loaded; then the check is
        // skipped.
        if (((url != null) && (failingUrl != null)) && url.equals(this.failingUrl)) {
            view.stopLoading();
            return;
        }

        // Starts a version check, then a token refresh. A response with error invalid_grant falls
        // back to a full auth, any other error opens ErrorActivity, and a response without error
        // is taken as the new token.
        if (EXPIRED_TOKEN.equals(realm)) {
            new VersionCheckAsyncTask(this.activity).execute();
            ServerApiUtil.refreshToken(activity, new HttpResponder() {
                @Override
                public void onFinish(String result, boolean maintenance) {
                    if (maintenance) {
                        // メンテナンス中画面へ遷移
                        LogUtil.w(TAG, "メンテナンス中");
                        ServerApiUtil.showMaintenance(activity, view);
                        return;
                    }

                    JSONObject json;

                    try {
                        json = new JSONObject(result);
                        if (json.has("error")) {
                            String message = json.getString("error");
                            if ("invalid_grant".equals(message)) {
                                // Second step after invalid_grant; from here on it works like the
                                // invalid_token branch below.
                                ServerApiUtil.auth(activity, new HttpResponder() {
                                    public void onFinish(String result,
                                                         boolean maintenance) {

                                        if (maintenance) {
                                            // メンテナンス中画面へ遷移
                                            LogUtil.w(TAG, "メンテナンス中");
                                            ServerApiUtil.showMaintenance(activity, view);
                                            return;
                                        }

                                        LogUtil.d(TAG, "result received");

                                        try {
                                            AccessToken accessToken = new AccessToken(
                                                    result);
                                            AccessTokenSingleton.getInstance()
                                                    .setAccessToken(activity,
                                                            accessToken);

                                            // 新しいアクセストークンのパラメータを加えてリロード
                                            loadByNewAccessToken(view);
                                        } catch (Exception e) {
                                            LogUtil.e(TAG, e.getClass().getName());
                                            LogUtil.e(TAG, e.getMessage());
                                            ErrorActivity.start(activity);
                                        }
                                    }
                                });
                            } else {
                                LogUtil.e(TAG, result);
                                ErrorActivity.start(activity);
                            }
                        } else {
                            AccessToken accessToken = new AccessToken(result);
                            AccessTokenSingleton.getInstance().setAccessToken(activity,
                                    accessToken);

                            // 新しいアクセストークンのパラメータを加えてリロード
                            loadByNewAccessToken(view);
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                        ErrorActivity.start(activity);
                    }
                }
            });
        } else if (INVALID_TOKEN.equals(realm)) {
            // Goes straight to a full auth, with no refresh and no version check.
            ServerApiUtil.auth(activity, new HttpResponder() {
                @Override
                public void onFinish(String result, boolean maintenance) {
                    if (maintenance) {
                        // メンテナンス中画面へ遷移
                        LogUtil.w(TAG, "メンテナンス中");
                        ServerApiUtil.showMaintenance(activity, view);
                        return;
                    }

                    LogUtil.d(TAG, "result received");

                    try {
                        AccessToken accessToken = new AccessToken(result);
                        AccessTokenSingleton.getInstance().setAccessToken(activity,
                                accessToken);

                        // 新しいアクセストークンのパラメータを加えてリロード
                        loadByNewAccessToken(view);
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                        ErrorActivity.start(activity);
                    }
                }
            });
        } else {
            // Other realms get the default WebViewClient handling, which cancels the request.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }


    /**
     * Returns null, after logging and opening ErrorActivity, for a string java.net.URI rejects, so
     * a malformed URL reaching any callback shows the error screen even when later checks, which
     * use android.net.Uri, still handle it.
     */
    private URI newURI(String u) {
        URI result = null;

        try {
            result = new URI(u);
        } catch (final URISyntaxException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());

            ErrorActivity.start(activity);
        }

        return result;
    }

    private boolean isAppFnc(URI u) {
        return u != null && SCHEME_APPLICATION.equals(u.getScheme());
    }

    private boolean isMailTo(URI u) {
        return u != null && SCHEME_MAILTO.equals(u.getScheme());
    }

    /**
     * Runs the command named by the func query parameter of an application: URL.
     */
    private void onAppFnc(WebView view, URI u) {
        LogUtil.d(TAG, "onAppFnc : scheme = " + u.getScheme());

        // Query pairs are decoded as UTF-8. A repeated name keeps its last value. They are read from
        // the scheme-specific part: application:?... is an opaque URI, which has no query of its own.
        final List<NameValuePair> params = URLEncodedUtils.parse(URI.create(u.getRawSchemeSpecificPart()), "UTF-8");
        final Map<String, String> request = new HashMap<String, String>();

        for (final NameValuePair param : params) {
            request.put(param.getName(), param.getValue());
        }

        // Without func the command is reported as a purchase error; an unknown func opens
        // ErrorActivity instead.
        if (!request.containsKey("func")) {
            LogUtil.e(TAG, "onAppFnc : uri=" + u + ", request=" + request);

            ServerApiUtil.purchaseError(activity, view, null);

            return;
        }

        // For example, application:?func=purchase_start&itemId=a1&developerPayload=p maps func to
        // purchase_start and calls purchaseStart with itemId a1 and developerPayload p.
        final String func = request.get("func");

        if ("purchase_start".equals(func)) {
            purchaseStart(view, request);
        } else if ("dataTransfer_start".equals(func)) {
            dataTransferStart(view, request);
        } else {
            LogUtil.e(TAG, "onAppFnc : uri=" + u + ", request=" + request);

            ErrorActivity.start(activity);
        }
    }

    /**
     * Same as openByBrowser; the mailto: URL goes to whatever app handles it.
     */
    private void onMailTo(String url) {
        LogUtil.d(TAG, "onMailTo : " + url);

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        activity.startActivity(intent);
    }

    @Override
    public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
        LogUtil.d(TAG, "onFormResubmission");
        LogUtil.d(TAG, "dontResend=" + dontResend);
        LogUtil.d(TAG, "resend=" + resend);

        // The dialog cannot be dismissed with back, so one of its two buttons always decides the
        // pending form.
        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.form_resubmission_dlg_title))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.dlg_btn_text_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a stored dontResend, OK sends it. Otherwise this dialog's
                        // dontResend is stored and is cleared again only when resend exists and
                        // has been sent.
                        if (MainWebViewClient.this.dontResend != null) {
                            MainWebViewClient.this.dontResend.sendToTarget();
                        } else {
                            MainWebViewClient.this.dontResend = dontResend;

                            if (resend != null) {
                                resend.sendToTarget();

                                MainWebViewClient.this.dontResend = null;
                            }
                        }

                    }
                })
                .setNegativeButton(activity.getString(R.string.dlg_btn_text_negative), new DialogInterface.OnClickListener() {
                    // Cancel sends dontResend, so the pending navigation ends without resending.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dontResend.sendToTarget();
                    }
                })
                .show();
    }

    /**
     * Both itemId and developerPayload must be present. A missing one, a RemoteException or a
     * SendIntentException each end in ServerApiUtil.purchaseError, which reports back to the page.
     */
    private void purchaseStart(WebView view, Map<String, String> request) {
        /*
         * 必須パラメータの認証
         */
        if (!request.containsKey("itemId")) {
            LogUtil.e(TAG, "purchaseStart : request=" + request.toString());

            ServerApiUtil.purchaseError(activity, view, null);

            return;
        }

        if (!request.containsKey("developerPayload")) {
            LogUtil.e(TAG, "purchaseStart : request = " + request.toString());

            ServerApiUtil.purchaseError(activity, view, null);

            return;
        }

        /*
         * 課金処理
         */
        try {
            purchaseItem(view, request.get("itemId"), request.get("developerPayload"));
        } catch (final RemoteException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());

            ServerApiUtil.purchaseError(activity, view, null);

            return;
        } catch (final IntentSender.SendIntentException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());

            ServerApiUtil.purchaseError(activity, view, null);

            return;
        }
    }

    /**
     * Reads RESPONSE_CODE as an int whether the bundle holds an Integer or a Long. A missing code
     * counts as 0, and any other type throws RuntimeException, which purchaseStart does not catch.
     */
    private int getResponseCodeFromBundle(Bundle bundle) {
        Object response = bundle.get("RESPONSE_CODE");

        if (response == null) {
            LogUtil.d(TAG, "Bundle with null response code, assuming OK (known issue)");

            return 0; // IABHELPER_OK
        }

        if (response instanceof Integer) {
            return (Integer) response;
        } else if (response instanceof Long) {
            // The cast keeps the low 32 bits, so a Long outside the int range wraps.
            return (int) (long) (Long) response;
        }

        LogUtil.e(TAG, "Unexpected type for bundle response code.");
        LogUtil.e(TAG, response.getClass().getName());

        throw new RuntimeException("Unexpected type for bundle response code: " + response.getClass().getName());
    }

    /**
     * 購入処理
     *
     * @param sku    購入ID
     * @param developerPayload    購入情報
     */
    public void purchaseItem(WebView view, String sku, String developerPayload)
            throws RemoteException, IntentSender.SendIntentException {
        LogUtil.d(TAG, "purchasingItem(" + sku + "," + developerPayload + ") START");

        // With no bound billing service the method returns without calling purchaseError.
        IInAppBillingService service = activity.iabService().getService();

        if (service == null) {
            LogUtil.e(TAG, "purchasingItem : service=null");

            return;
        }

        // Asks billing API version 3 for a buy intent for an inapp item. On response 0 the
        // purchase screen is launched with request code 1001, so the result arrives in the
        // activity's onActivityResult under that code; any other code ends in purchaseError.
        final Bundle buyIntentBundle = service.getBuyIntent(3, activity.getPackageName(), sku, "inapp", developerPayload);
        final int response = getResponseCodeFromBundle(buyIntentBundle);

        if (response == 0 /* RESULT_OK */) {
            activity.startIntentSenderForResult(((PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT")).getIntentSender(), 1001, new Intent(), 0, 0, 0);
        } else {
            LogUtil.e(TAG, "purchasingItem : BILLING FAILED (" + response + ")");

            ServerApiUtil.purchaseError(activity, view, null);
        }
    }

    /**
     * Logs in with credentials sent by the page. Missing username or password opens ErrorActivity
     * and nothing is stored.
     */
    private void dataTransferStart(final WebView view, Map<String, String> request) {
        LogUtil.d(TAG, "dataTransferStart");

        if (!request.containsKey("username")) {
            LogUtil.e(TAG, "dataTransferStart : request=" + request.toString());

            ErrorActivity.start(activity);

            return;
        }

        if (!request.containsKey("password")) {
            LogUtil.e(TAG, "dataTransferStart : request = " + request.toString());

            ErrorActivity.start(activity);

            return;
        }

        // Kept before the overwrite below so the old credentials can be put back.
        final UserInfo info = UserInfo.getInstance();
        final String oldUserName = info.getUserName();
        final String oldPassword = info.getPassword();

        // The credentials are stored, with -1 as the first value, before auth runs. Auth then uses
        // them, and an auth failure puts the earlier ones back.
        info.set(activity, -1, request.get("username"), request.get("password"));

        ServerApiUtil.auth(activity, new HttpResponder() {
            @Override
            public void onFinish(String result, boolean maintenance) {
                if (maintenance) {
                    LogUtil.w(TAG, "メンテナンス中");

                    // メンテナンス中画面へ遷移
                    ServerApiUtil.showMaintenance(activity, view);
                    return;
                }

                try {
                    final JSONObject json = new JSONObject(result);

                    if (json.has("error")) {
                        LogUtil.e(TAG, result);
                        // The server's error response puts the earlier credentials back, with
                        // UserInfo.NONE, before showing the error screen.
                        info.set(activity, UserInfo.NONE, oldUserName, oldPassword);

                        ErrorActivity.start(activity);

                        return;
                    }

                    // On success the new token is stored before dataTransferFinish runs.
                    final AccessToken accessToken = new AccessToken(result);
                    AccessTokenSingleton.getInstance().setAccessToken(activity, accessToken);

                    ServerApiUtil.dataTransferFinish(activity, view);
                } catch (final Exception e) {
                    LogUtil.e(TAG, e.getClass().getName());
                    LogUtil.e(TAG, e.getMessage());

                    ErrorActivity.start(activity);

                    return;
                }
            }
        });
    }
}
