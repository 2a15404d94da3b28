/*
 * Sets up and drives the single WebView of the main activity. init stores the view, then installs
 * the page client, the chrome client, touch and long-press listeners, the page settings, a
 * JavaScript bridge named "android", the layer type and the cookie policy. The user agent is read
 * during init into a static field, so getUserAgent works without an instance. The lifecycle,
 * timer, focus and back methods do nothing until init has stored a view, while
 * setHardwareAccelerationEnabled(false) uses the view directly and so needs init first.
 */
package jp.selvonia.hotel2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.util.LogUtil;

/**
 * WebViewの操作を行う部分を抽出。
 */
public class MainWebView {
    /** TAG */
    private static final String TAG = MainWebView.class.getSimpleName();

    /**
     * UserAgent
     */
    private static String userAgent = "";

    /**
     * WebView
     */
    private WebView webView = null;

    /**
     * WebViewClient
     */
    private WebViewClient webViewClient;

    /**
     * webViewを取得します。
     * @return WebView
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Webviewを戻ります。
     *
     * @return 実行した場合はtrue / falseの場合は実行していない
     */
    public boolean goBack() {
        // Stays false when init has not run or the history has no earlier entry, so false means no
        // navigation took place.
        boolean result = false;

        if ((webView != null) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        }

        return result;
    }

    /**
     * webviewに必要な項目を破棄します。
     */
    public void destroy() {
        // The client exists only after init, so before init nothing is cleared; the cast holds
        // because init only ever assigns a MainWebViewClient, and clearCache(true) also removes
        // the cached files on disk.
        if (null != webViewClient) {
            ((MainWebViewClient)webViewClient).destroy();

            if (null != webView) {
                webView.clearCache(true);
            }
        }
    }

    /**
     * WebViewなどの初期化処理と設定を行います。
     *
     * @param activity   Activityインスタンス
     * @param webViewBridge WebView
     */
    public void init(MainActivity activity, WebView webViewBridge) {
        // A later call replaces the stored view and builds a new client, so destroy only reaches
        // the latest one.
        webView = webViewBridge;

        // スクロールバーをコンテンツ上に重ねて表示する
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Focusを操作可能にする。
        webView.setFocusable(true);

        // set the webviewclient.
        webViewClient = new MainWebViewClient(activity);
        webView.setWebViewClient(webViewClient);

        // set the webchromeiclient.
        webView.setWebChromeClient(new MainWebChromeClient());

        // On press or release the view takes focus if it lacks it, so page fields can receive key
        // input after a tap.
        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // No break here, so ACTION_DOWN falls through into the ACTION_UP block and
                    // both run the same focus check.
                    case MotionEvent.ACTION_DOWN: /* nothing */
                    case MotionEvent.ACTION_UP:
                    {
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls and
                // handles clicks normally.
                return false;
            }
        });
        webView.setOnLongClickListener(new MainWebViewOnLongClickListener(activity));

        // Settings are applied before the JavaScript bridge is added and before the user agent is
        // read.
        initWebViewSettings(activity, webView.getSettings());

        // JavaScriptインターフェースを"android"として登録する
        webView.addJavascriptInterface(new JavaScriptInterface(), "android");

        // Static, so every instance shares it and the value from the most recent init wins.
        userAgent = webView.getSettings().getUserAgentString();

        LogUtil.d(TAG, String.format("API LEVEL: %s", Build.VERSION.SDK_INT));

        // API 19以下はソフトウェアレイヤー、それ以外はハードウェアレイヤーを使用する
        if (Build.VERSION.SDK_INT <= 19) {
            LogUtil.d(TAG, "setBackgroundColor TRANSPARENT and setLayerType: LAYER_TYPE_SOFTWARE");
            // Both branches set a transparent background; only the layer type differs, software
            // for API 19 and below, hardware above.
            webView.setBackgroundColor(Color.TRANSPARENT);

            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        } else {
            LogUtil.d(TAG, "setLayerType: LAYER_TYPE_HARDWARE");
            webView.setBackgroundColor(Color.TRANSPARENT);

            // 出来る限りHardware layers を使用する
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        }

        // setAcceptThirdPartyCookies exists from API 21 and applies to this one view; older levels
        // only get the process-wide setAcceptCookie.
        if (Build.VERSION.SDK_INT >= 21) { // LOLLIPOP:21, L:20
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
    }

    /**
     * ハードウェアアクセラレーションの有効・無効を切り替えます。
     * 無効の場合はWebViewをソフトウェアレイヤーで実行する。
     *
     * @param activity Activityインスタンス
     * @param enable 有効にする場合はtrue
     */
    protected void setHardwareAccelerationEnabled(MainActivity activity, boolean enable) {
        if ( enable ) {
            // Setting this window flag turns acceleration on; the false branch does not clear it
            // and instead moves the view onto a software layer.
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            try {
                Class<?> webViewClass = webView.getClass();
                // A missing method is ignored silently and other reflection failures only print a
                // stack trace, so this method never throws them.
                Method setLayerType = webViewClass.getMethod("setLayerType",
                        new Class[] {int.class, Paint.class});
                setLayerType.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
            } catch (NoSuchMethodException e1) {
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Webviewの設定を行います。
     * @param activity   Activityインスタンス
     * @param webSettings WebSettings
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings(MainActivity activity, WebSettings webSettings) {

        // enable JavaScript
        webSettings.setJavaScriptEnabled(true);

        // enable plugins
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // disable built in zoom controls
        webSettings.setBuiltInZoomControls(false);

        // enable save form data
        webSettings.setSaveFormData(true);

        // 読み込むページを幅に合わせる
        webSettings.setUseWideViewPort(true);
        // Together with the wide viewport, the page starts zoomed out so its full width fits the
        // screen.
        webSettings.setLoadWithOverviewMode(true);

        enableHTML5AppCache(activity, webSettings);
    }

    private void enableHTML5AppCache(MainActivity activity, WebSettings webSettings) {
        // HTML5
        webSettings.setDomStorageEnabled(true); //DOMストレージ
        // 1024 * 1024 * 16 = 16,777,216 bytes, that is 16 MiB.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 16); //AppCacheの最大サイズ
        File dir = activity.getCacheDir(); //cacheディレクトリ（コンテキストが必要）

        LogUtil.d(TAG, "cache dir: " + dir.getAbsolutePath());

        // cacheディレクトリがない場合作成
        if(!(dir.exists())){
            LogUtil.d(TAG, "cache dir is not exists, so create dir.");
            // mkdirs also creates any missing parent directories; its boolean result is not
            // checked.
            dir.mkdirs();
        }

        //Cacheディレクトリの設定
        webSettings.setAppCachePath("/data/data/" + activity.getPackageName() + "/cache");
        webSettings.setAllowFileAccess(true); //ファイルにアクセス許可
        webSettings.setAppCacheEnabled(true); //cache使用
        // LOAD_DEFAULT uses cached responses according to their HTTP cache headers.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); //cache使用条件はデフォルト
    }

    /**
     * ユーザーエージェントを返します。
     * @return ユーザーエージェント
     */
    public static String getUserAgent() {
        // Returns an empty string until some instance has run init.
        return userAgent;
    }

    /**
     * フォーカスの設定。
     * @param activity Activityインスタンス
     */
    public void setFocus(Activity activity) {
        // Does nothing before init; the activity argument is not used.
        if (webView != null) {
            webView.setFocusable(true);
            webView.setEnabled(true);
        }
    }

    /**
     * WebView の onPause を呼ぶ
     *
     * onPause はリフレクションで呼び出し
     */
    public void onPause() {
        if(webView != null){
            try {
                // Any exception from the lookup or the call is logged by class name and message
                // and not rethrown, so pausing never fails the caller.
                Method method = WebView.class.getMethod("onPause");
                method.invoke(webView);
            } catch (Exception e) {
                LogUtil.e(TAG, e.getClass().getName());
                LogUtil.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * WebView の onResume を呼ぶ
     *
     * onResume はリフレクションで呼び出し
     */
    public void onResume() {
        if(webView != null){
            try {
                // Same pattern as onPause: a failed lookup or call is only logged.
                Method method = WebView.class.getMethod("onResume");
                method.invoke(webView);
            } catch (Exception e) {
                LogUtil.e(TAG, e.getClass().getName());
                LogUtil.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * WebViewのタイマーを止めます。
     */
    public void pauseTimers() {
        if(webView != null){
            // WebView.pauseTimers is process-wide: it pauses layout, parsing and JavaScript timers
            // for every WebView, not only this one.
            webView.pauseTimers();
        }
    }

    /**
     * WebViewのタイマーを開始します。
     */
    public void resumeTimers() {
        if(webView != null){
            // Also process-wide, undoing pauseTimers for all WebViews; it does nothing before
            // init.
            webView.resumeTimers();
        }
    }
}
