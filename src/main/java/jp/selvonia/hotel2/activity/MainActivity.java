/*
 * Hosts the game in a WebView bridge activity whose startup is gated on write-storage permission:
 * onCreate either requests it or calls awakeApp, which reads a launch openPath, builds the web
 * view, audio, movie overlay, push scheduling and analytics in startApp, then picks a login path
 * from stored token, transfer file, stored user or new-user creation. Pages in the WebView call
 * the @Bridge methods to play BGM, SE and bundled movies, or to read screen size, the advertising
 * ID and stored credentials, with replies sent through Callback.succeed on the same web view.
 * Purchase results arrive in onActivityResult, are reported to the tracker and the server, and
 * failures go to ServerApiUtil.purchaseError. onDestroy unbinds billing and releases the web view
 * and both music managers.
 */
package jp.selvonia.hotel2.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.applovin.sdk.AppLovinSdk;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.selvonia.hotel2.AccessTokenSingleton;
import jp.selvonia.hotel2.FirebaseInstanceIDServiceExtension;
import jp.selvonia.hotel2.MainWebView;
import jp.selvonia.hotel2.NotificationScheduler;
import jp.selvonia.hotel2.Urls;
import jp.selvonia.hotel2.UserInfo;
import jp.selvonia.hotel2.movie.MovieInfo;
import jp.selvonia.hotel2.movie.MovieManager;
import jp.selvonia.hotel2.music.Loop;
import jp.selvonia.hotel2.music.MusicManager;
import jp.selvonia.hotel2.music.MusicTracks;
import jp.selvonia.hotel2.net.CreateUserHttpResponder;
import jp.selvonia.hotel2.net.GetAccessTokenHttpResponder;
import jp.selvonia.hotel2.net.HttpResponder;
import jp.selvonia.hotel2.net.PurchaseHttpResponder;
import jp.selvonia.hotel2.net.VersionCheckAsyncTask;
import jp.selvonia.hotel2.service.IabService;
import jp.selvonia.hotel2.transfer.TransferFile;
import jp.selvonia.hotel2.util.AutoSelectUrl;
import jp.selvonia.hotel2.util.GroupIdUtil;
import jp.selvonia.hotel2.util.IabUtil;
import jp.selvonia.hotel2.util.LogUtil;
import jp.selvonia.hotel2.util.ServerApiUtil;
import jp.selvonia.hotel2.util.TrackerUtil;
import jp.selvonia.hotel2.util.stats.GoogleAnalyticsManager;
import jp.selvonia.hotel2.view.fensator.params.MusicPlayParams;
import jp.selvonia.hotel2.view.fensator.params.PartyTrackEventParams;
import jp.selvonia.hotel2.view.fensator.result.DataTransferResult;
import jp.selvonia.hotel2.view.fensator.result.IdfaFinderResult;
import jp.selvonia.hotel2.view.fensator.result.ScreenSizeResult;

import network.omo.hotel2.R;

import org.json.JSONException;
import org.json.JSONObject;

import fensator.webview.AbstractWebViewBridgeActivity;
import fensator.webview.Callback;
import fensator.webview.WebViewBridge;
import fensator.webview.annotation.Bridge;
import fensator.webview.annotation.Domain;
import fensator.webview.annotation.Layout;
import fensator.webview.annotation.WebViewBridgeResouce;

/**
 * メインアクティビティ
 */
@Domain(value = {"jp", "com"})
@Layout(R.layout.activity_main)
@WebViewBridgeResouce(R.id.webView1)
@SuppressLint("ValidFragment")
public final class MainActivity extends AbstractWebViewBridgeActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /** google アカウント未登録の場合ダイアログ */
    public static final int DIALOG_NO_GOOGLE_ACCOUNT = 1;
    /** 認証情報クリアダイアログ */
    public static final int DIALOG_ACCOUNT_CLEAR = 2;

    /**
     * 権限リクエストコード
     */
    private final static int REQUEST_PERMISSION = 1;
    /** ログ用TAG */
    private static final String TAG = MainActivity.class.getSimpleName();
    /** BGM再生用 */
    private MusicManager musicManagerBgm;
    /** SE再生用 */
    private MusicManager musicManagerSe;

    /**
     * Web用ビュー
     */
    private final MainWebView webView = new MainWebView();

    /**
     * アプリ内課金サービス
     */
    private final IabService iabService = new IabService(this);

    /**
     * GoogleAnalyticsManager
     */
    public GoogleAnalyticsManager gaStats = null;

    /** プッシュスケジューラ */
    private final NotificationScheduler pushScheduler = new NotificationScheduler();

    // Movie overlay views, looked up in startApp and shown or hidden together by moviePlay and
    // onFinishMovie; they stay null until storage permission is granted and startApp has run.
    private ImageView videoBg = null;
    private VideoView video = null;
    private Button videoSkipButton = null;
    // Wraps the VideoView above; created in startApp, so the movie bridge depends on startApp
    // having run.
    private MovieManager movieManager = null;

    // Set by checkOpenUrl from the launch URI's openPath query parameter; when non-null,
    // loadFirstPage opens that path under the app URL instead of the top page.
    private String firstOpenUrl = null;

    /**
     * プッシュスケジューラ取得
     *
     * @return プッシュスケジューラ
     */
    public NotificationScheduler getPushScheduler() {
        return this.pushScheduler;
    }

    /**
     * ウエブビューインスタンスを取得する.
     *
     * @return {@link MainWebView}
     */
    public MainWebView webView() {
        return this.webView;
    }


    /**
     * ゲーム外課金サービスを取得する.
     *
     * @return ゲーム外課金サービスサービス
     */
    public IabService iabService() {
        return this.iabService;
    }

    /**
     * ゲームを起動する。
     */
    public void launchGame() {
        // バージョンチェック
        new VersionCheckAsyncTask(this).execute();

        // 課金サービスにバインド
        IabUtil.bind(this);

        // FCMトークンをサーバに送信
        sendFCMTokenToServer();

        //他ゲームインストール済みチェック
        List<String> clientIds = checkOtherInstallingApps();
        //グループID設定
        try {
            // A StoragePermissionDeniedException from either the fetch or the assign is only
            // logged, so the group ID step is skipped while the version check, billing bind and
            // token send already started above still run.
            String groupId = GroupIdUtil.fetchGroupId();
            GroupIdUtil.assignGroupId(this, groupId, clientIds, UserInfo.getInstance().getUserName());
        } catch (GroupIdUtil.StoragePermissionDeniedException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * 最初に開くページをロードする。
     */
    public void loadFirstPage() {
        String url;
        // Example: a launch with openPath=event/top gives getAppUrl(this) + "/event/top"; with no
        // openPath the fixed top page URL is used.
        if (this.firstOpenUrl != null) {
            url = AutoSelectUrl.getAppUrl(this) + "/" + this.firstOpenUrl;
        } else {
            url = AutoSelectUrl.get_GAME_TOP_PAGE_URL(this);
        }
        WebView web = this.webView.getWebView();

        LogUtil.d(TAG, "loadFirstPage url=" + url);
        // The access token is added to the URL and extra headers are sent with the request; this
        // needs webView.init from startApp to have run, or getWebView has no view to load into.
        web.loadUrl(ServerApiUtil.appendAccessToken(url), ServerApiUtil.getExtraHeaders(this));
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");

        // 表示されているページが起動時のままで、state belowよりも下の位置まで戻るボタンで戻った時に、アプリが終了する
        if (!this.webView.goBack()) {
            finish();
        }
    }

    // -------------------------------------------------------------------------
    // Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** AppLovinSDKCore 初期化*/
        AppLovinSdk.initializeSdk(this);

        /** Cookie同期処理  5.0以降は非同期処理*/
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }

        // ログ有効化
        LogUtil.getInstance().init(isDebuggable());

        LogUtil.d(TAG, "onCreate");

        // パーミッションチェック、確認後Activity生成処理続行
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // awakeApp is deferred here; it runs only from onRequestPermissionsResult once every
            // requested permission is granted, so none of startApp's setup exists before then.
            requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            awakeApp();
        }
    }

    // Continues startup once storage permission is held, called either directly from onCreate or
    // from onRequestPermissionsResult.
    private void awakeApp() {
        // On debuggable builds, any stored credential (preference user info, preference token or
        // transfer file) brings up the clear dialog; showDialog does not block, so startApp below
        // still runs under it.
        if (isDebuggable()) {
            //認証情報がある場合はクリア・ダイアログを表示する
            if (UserInfo.getInstance().getFromPref(this) || AccessTokenSingleton.getInstance().readFromPref(this) || TransferFile.getInstance().isExistTransferData(this)) {
                showDialog(DIALOG_ACCOUNT_CLEAR);
            }
        }

        // Crash reporting is registered only on non-debuggable builds.
        if (!isDebuggable()) {
            Fabric.with(this, new Crashlytics());
        }
        // スキ-ムの"openPath"が指定されている場合
        checkOpenUrl();
        // checkOpenUrl runs first so firstOpenUrl is already set when loadFirstPage later reads
        // it.
        startApp();
        // The returned flag is not read here; the ID is sent only when the launch intent carries
        // pushNoticeScheduleId.
        sendPushNoticeId();
    }

    /**
     * URL起動の"openPath"を解析する。
     */
    private void checkOpenUrl() {
        Uri uri = getIntent().getData();
        // The isHierarchical check matters because Uri.getQueryParameter throws on opaque URIs
        // such as mailto:; those launches are ignored.
        if (uri != null && uri.isHierarchical()) {
            String query = uri.getQuery();
            LogUtil.d("checkOpenUrl", "query " + query);

            // "openPath"が入っていれば最初に開く
            String openPath = uri.getQueryParameter("openPath");
            // Without openPath, firstOpenUrl keeps its previous value, which is null on a freshly
            // created activity.
            if (openPath != null) {
                this.firstOpenUrl = openPath;
                LogUtil.d("checkOpenUrl", "firstOpenUrl=" + this.firstOpenUrl);
            }
        }
    }

    // Overloads the framework method with a varargs form; the loop stops at the first permission
    // for which the system asks for a rationale, so a rationale is shown if any one of them needs
    // it.
    private void requestPermissions(final String... permissions) {
        boolean shouldProvideRationale = false;
        for (final String permission : permissions) {
            shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (shouldProvideRationale) {
                break;
            }
        }
        if (shouldProvideRationale) {
            LogUtil.w(TAG, "Displaying permission rationale to provide additional context.");

            // The anonymous listener receives the permission array through setPermissions, which
            // returns the listener itself so it can be built in one expression.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                private String[] permissions;
                public DialogInterface.OnClickListener setPermissions(String[] permissions) {
                    this.permissions = permissions;
                    return this;
                }
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(MainActivity.this, permissions, REQUEST_PERMISSION);
                }
            }.setPermissions(permissions);
            // The dialog cannot be cancelled, so OK is the only way out and it always issues the
            // request; both branches end in onRequestPermissionsResult with REQUEST_PERMISSION.
            new AlertDialog.Builder(this).setCancelable(false).setMessage("本遊戲需要存取儲存空間的權限才能運作。\n另外，即使開放權限後也不會導致資料修改或洩漏，使用者可以放心。")
                    .setPositiveButton(android.R.string.ok, listener).create().show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
        }
    }

    /**
     * プッシュ通知のIDがextraに含まれていたらgameに送信する.
     *
     * @return 送信した場合true/送信しなかった場合はfalse.
     */
    private boolean sendPushNoticeId() {
        // Reads extras of the launching intent only; a notification that delivers a new intent to
        // a running instance is not examined here.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            LogUtil.d(TAG, bundle.toString());

            String id = bundle.getString("pushNoticeScheduleId");
            if (id != null) {
                ServerApiUtil.sendPushNoticeId(this, id);
                return true;
            }
        }
        return false;
    }

    /**
     * FCMトークンをサーバに送信する
     */
    private void sendFCMTokenToServer() {
        final SharedPreferences preferences = getSharedPreferences(FirebaseInstanceIDServiceExtension.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The key defaults to an empty string, so a token that was never stored and one already
        // cleared both return early without a server call.
        final String token = preferences.getString(FirebaseInstanceIDServiceExtension.TOKEN_KEY, "");
        if (token == null || token.isEmpty()) {
            LogUtil.d(TAG, "FCM token is null or empty.");
            return;
        }

        ServerApiUtil.registerGCM(this, token, new HttpResponder() {
            @Override
            public void onFinish(String jsonString, boolean maintenance) {
                if (maintenance) {
                    LogUtil.w(TAG, "メンテナンス中");
                } else {
                    try {
                        JSONObject jo = new JSONObject(jsonString);
                        // The stored token is removed only on a reply with result true; on
                        // maintenance, a JSON error or result false it stays, so the next
                        // launchGame sends it again.
                        if (jo.has("result") && jo.getBoolean("result")) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove(FirebaseInstanceIDServiceExtension.TOKEN_KEY);
                            // commit writes synchronously; the removal is in place before this
                            // callback returns.
                            editor.commit();
                        }
                    } catch (JSONException e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * 他ゲームのインストール済みチェック。
     *
     * @return インストール済みのゲームのclientIdのリスト
     */
    private List<String> checkOtherInstallingApps() {
        // Each map entry is clientId to package name; a package counts as installed when it has a
        // launch intent, and the result may be empty, in the map's iteration order.
        List<String> clientIds = new ArrayList<String>();

        PackageManager packageManager = this.getPackageManager();
        for (Map.Entry<String, String> keyValue : GroupIdUtil.OTHER_INSTALLING_APPS.entrySet()) {
            // 他のアプリの存在チェック
            Intent intent = packageManager.getLaunchIntentForPackage(keyValue.getValue());
            if (intent != null) {
                LogUtil.d(TAG, keyValue.getValue() + " is installed");
                clientIds.add(keyValue.getKey());
            } else {
                LogUtil.d(TAG, keyValue.getValue() + " is not installed");
            }
        }

        return clientIds;
    }

    private void startApp() {
        // Only logs whether the device reports OpenGL ES 2.0 or later; nothing below depends on
        // it.
        showDeviceConfigurationInfo();

        // 設定系
        this.webView.init(this, getWebViewBridge());
        // Two separate managers let BGM and SE play independently; the bridge methods null-check
        // them because they are assigned only here.
        this.musicManagerBgm = new MusicManager(this);
        this.musicManagerSe = new MusicManager(this);
        videoBg = (ImageView) findViewById(R.id.videoViewBg);
        video = (VideoView) findViewById(R.id.videoView1);
        videoSkipButton = (Button) findViewById(R.id.VideoSkipButton);
        movieManager = new MovieManager(video);

        // プッシュスケジューラの初期化・起動
        this.pushScheduler.init(this);

        this.gaStats = new GoogleAnalyticsManager(this);
        this.gaStats.trackPage(this.getClass().getSimpleName());
        TrackerUtil.init(MainActivity.this);
        //ログイン
        //前に保存されていたアクセストークンを読み込む
        final boolean existUserInfo = UserInfo.getInstance().getFromPref(this);

        // Login sources are tried in order: preference token, storage token, preference user,
        // storage user, then new-user creation; the first that succeeds wins and the rest are not
        // tried.
        if (AccessTokenSingleton.getInstance().readFromPref(this)) {
            LogUtil.d(TAG,"端末（設定）に保存されていたアクセストークンを読み込み");

            launchGame();

        }else if(TransferFile.getInstance().loadTransferData(this)) {
            LogUtil.d(TAG,"端末（ストレージ）に保存されていたアクセストークンを読み込み");

            launchGame();

        } else if (existUserInfo) {
            // ユーザ情報が存在したらauthリクエスト
            LogUtil.d(TAG, "端末（設定）に保存されていたユーザ情報:username=" + UserInfo.getInstance().getUserName());

            // With user credentials but no token, an auth request is sent and
            // GetAccessTokenHttpResponder handles the reply.
            ServerApiUtil.auth(this, new GetAccessTokenHttpResponder(this));

        } else if (TransferFile.getInstance().loadTransferData(this,UserInfo.getInstance())) {
            LogUtil.d(TAG,"端末（ストレージ）に保存されていたユーザ情報:username=" + UserInfo.getInstance().getUserName());

            ServerApiUtil.auth(this, new GetAccessTokenHttpResponder(this));

        } else {
            // ユーザー作成
            LogUtil.d(TAG, "ユーザー作成");
            // Reached only when no token or user data was found in preferences or storage.
            ServerApiUtil.createUser(MainActivity.this, new CreateUserHttpResponder(MainActivity.this));
        }
    }

    private void showDeviceConfigurationInfo() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x30000 (3.0) passes the
        // check and 0x10001 (1.1) does not.
        final boolean supportsEs2 = activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
        LogUtil.d(TAG, String.format("reqGlEsVersion: %s, supportsEs2: %s", activityManager.getDeviceConfigurationInfo().reqGlEsVersion, supportsEs2));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only this activity's own request code is handled here; others go to the superclass.
        if (requestCode == REQUEST_PERMISSION) {
            // An empty result array means the request was interrupted; the method returns without
            // starting the app or showing a dialog.
            if (grantResults.length == 0) {
                // The request was interrupted: nothing was granted or refused.
                Log.i(TAG, "Permission request was cancelled.");
                return;
            }
            Log.i(TAG, "Received response for permission request.");

            // A single denied permission shows a dialog whose OK finishes the activity; awakeApp
            // runs only when every entry is PERMISSION_GRANTED, e.g. {GRANTED} starts the app and
            // {DENIED} does not.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Permission was NOT granted.");
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }
                    };
                    new AlertDialog.Builder(this).setCancelable(false).setTitle("請更改手機的權限設定").setMessage("本遊戲需要存取儲存空間的權限才能運作。\n請確認手機的應用程式權限設定。")
                            .setPositiveButton(android.R.string.ok, listener).create().show();
                    return;
                }
            }
            Log.i(TAG, "Permissions has now been granted.");
            awakeApp();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        // gaStats is null when startApp never ran, for example when permission was refused.
        if (this.gaStats != null) {
            this.gaStats.sendData();
        }
        if (this.iabService.getServiceConnection() != null) {
            // unbindService throws when the connection is not bound, so the failure is caught and
            // logged instead of aborting the rest of teardown.
            try {
                this.unbindService(this.iabService.getServiceConnection());
            } catch (Exception e) {
                LogUtil.e(TAG, e.getClass().getName());
                LogUtil.e(TAG, e.getMessage());
            }
            LogUtil.d(TAG, "onDestroy:unbindService");
        }

        this.webView.destroy();
        // The managers are created only in startApp, so they may be null here.
        if (this.musicManagerBgm != null) {
            this.musicManagerBgm.destroy();
        }
        if (this.musicManagerSe != null) {
            this.musicManagerSe.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        LogUtil.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        LogUtil.d(TAG, "onStop");

        // BGM is paused so onRestart can resume it; SE is stopped outright, since a half-played
        // effect is not resumed.
        if ((musicManagerBgm != null) && musicManagerBgm.isPlaying()) {
            musicManagerBgm.pause();
        }

        if ((musicManagerSe != null) && musicManagerSe.isPlaying()) {
            musicManagerSe.stop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        LogUtil.d(TAG, "onRestart");

        // Resumes only BGM that onStop paused; a stopped or never-started track is left alone.
        if ((musicManagerBgm != null) && musicManagerBgm.isPaused()) {
            musicManagerBgm.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil.d(TAG, "onResume");

        // WebView timers are process-wide, so resumeTimers here and pauseTimers in onPause must
        // stay paired with the activity's own lifecycle.
        this.webView.onResume();
        this.webView.resumeTimers();
        this.webView.setFocus(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LogUtil.d(TAG, "onPause");

        this.webView.onPause();
        this.webView.pauseTimers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        // requestCode=1001 への処理
        // GooglePlay経由でIAP完了通知を受けたときの処理
        if (data != null && requestCode == 1001) {

            this.onPurchaseResult(resultCode, data);
        }
    }

    // Either extra may be absent; RESPONSE_CODE is logged with a default of 0, and any result
    // other than RESULT_OK, including cancel, takes the error path.
    private void onPurchaseResult(int resultCode, Intent data) {
        // 購入したアイテムの情報
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

        // 購入したアイテムのdataSignature
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        LogUtil.d(TAG, "onActivityResult:responseCode=" + data.getIntExtra("RESPONSE_CODE", 0) + ", dataSignature=" + dataSignature);
        // 購入成功
        if (resultCode == RESULT_OK) {
            this.onPurchaseResultOk(purchaseData, dataSignature);
        } else {
            // 購入失敗・キャンセル

            // purchaseDataからorderIdを取得する
            this.onPurchaseResultError(purchaseData);
        }
    }

    /**
     * キャンセルした場合処理.
     *
     * @param purchaseData 購入するデータ
     */
    private void onPurchaseResultError(String purchaseData) {
        // Each path reports exactly one purchaseError: with the orderId when purchaseData parses
        // and contains it, and with null when the data is missing or lacks orderId, since
        // getString throws JSONException on a missing key.
        try {
            if (purchaseData != null) {
                JSONObject jo_cancel = new JSONObject(purchaseData);
                String orderId = jo_cancel.getString("orderId");

                ServerApiUtil.purchaseError(this, this.webView.getWebView(), orderId);
            } else {
                ServerApiUtil.purchaseError(this, this.webView.getWebView(), null);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());

            ServerApiUtil.purchaseError(this, this.webView.getWebView(), null);
        }
    }

    // productId and purchaseToken are required: a missing one throws JSONException and reports
    // purchaseError with a null orderId, while a missing orderId is tolerated and passed on as
    // null.
    private void onPurchaseResultOk(String purchaseData, String dataSignature) {
        try {
            JSONObject jo = new JSONObject(purchaseData);
            String sku = jo.getString("productId");
            String purchaseToken = jo.getString("purchaseToken");
            LogUtil.d(TAG, "onActivityResult:" + sku + ":Google play内 購入処理成功");

            String orderId = null;
            try {
                orderId = jo.getString("orderId");
            } catch (JSONException e) {
                // orderIdが取れないことを許容
                LogUtil.w(TAG, String.format("orderId not found in purchaseData[%s]", purchaseData));
            }

            // Tracking happens before the server call, so a RemoteException from the SKU lookup
            // skips the server purchase call and reports purchaseError instead.
            this.sendPaymentToTracker(sku, orderId);

            // サーバ側に情報を送る処理
            ServerApiUtil.purchase(this, purchaseData, dataSignature, new PurchaseHttpResponder(this, purchaseData,
                    dataSignature,
                    purchaseToken,
                    sku,
                    orderId
            ));
        } catch (JSONException e) {
            LogUtil.e(TAG, "onPurchaseResultOk : JSONException");
            ServerApiUtil.purchaseError(this, this.webView.getWebView(), null);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "onPurchaseResultOk : RemoteException");
            ServerApiUtil.purchaseError(this, this.webView.getWebView(), null);
        }
    }

    // Queries the billing service for details of this one SKU; a non-zero RESPONSE_CODE returns
    // without reporting anything to the tracker.
    private void sendPaymentToTracker(String sku, String orderId) throws RemoteException, JSONException, NumberFormatException {
        Bundle skuDetails = this.iabService.getService().getSkuDetails(3, this.
                getPackageName(), "inapp", this.makeQuerySkus(sku));
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response != 0) {
            return;
        }
        for (String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST")) {
            JSONObject object = new JSONObject(thisResponse);
            String productId = object.getString("productId");
            String priceString = object.getString("price");
            // 数字とドットしか取れないようにする。
            priceString = priceString.replaceAll("[^0-9\\.]", "");
            LogUtil.d(TAG, "priceString=" + priceString);
            // Only the entry whose productId matches the purchased SKU is reported; others in the
            // list are skipped.
            if (productId.equals(sku)) {
                float price = Float.valueOf(priceString);
                LogUtil.d(TAG, "orderId=" + orderId);
                LogUtil.d(TAG, "productIdentifier=" + sku);
                LogUtil.d(TAG, "price=" + price);

                TrackerUtil.paymentComplete(orderId, sku, price);
            }
        }
    }

    // Builds the single-item ITEM_ID_LIST bundle that getSkuDetails expects.
    private Bundle makeQuerySkus(String sku) {
        Bundle querySkus = new Bundle();
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(sku);
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        return querySkus;
    }

    /**
     * デバッグモードの取得.</p> Manifest.Application.android:debuggable プロパティの参照.
     *
     * @return true : デバッグ時 / false : リリース時
     */
    private boolean isDebuggable() {
        // Tests the FLAG_DEBUGGABLE bit of this package's ApplicationInfo; if the package lookup
        // fails it logs and returns false, treating the build as release.
        boolean debuggable = false;
        ApplicationInfo appInfo;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            debuggable = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Debuggable Error: ", e.getMessage());
        }
        return debuggable;
    }

    // Returns the current UserInfo username and password to the calling page through the callback.
    @Bridge("jp.selvonia.sg.otome.datatransfer")
    @SuppressWarnings("unused")
    public void fensatorDataTransfer(final Callback<DataTransferResult> callback) {
        Log.d("Fensator", "jp.selvonia.sg.otome.datatransfer");

        String username = UserInfo.getInstance().getUserName();
        String password = UserInfo.getInstance().getPassword();
        DataTransferResult result = new DataTransferResult(username, password);
        callback.succeed((WebViewBridge) this.webView.getWebView(), result);
    }

    // Only the exact actions "stop" and "play" have an effect; any other value, including null,
    // does nothing since the literal is the receiver of equals.
    private void fensatorMusicPlayer(MusicManager musicManager, MusicPlayParams musicPlayParams) {
        if ("stop".equals(musicPlayParams.getAction())) {
            musicManager.stop();
        }
        if ("play".equals(musicPlayParams.getAction())) {
            // The track is looked up by audioId through MusicTracks and wrapped with the requested
            // loop setting.
            musicManager.play(MusicTracks.getTrack(this, musicPlayParams.getAudioId()), new Loop(musicPlayParams.getLoop(), 0));
        }
    }

    @Bridge("jp.selvonia.sg.otome.audioplayer.bgm")
    @SuppressWarnings("unused")
    public void fensatorMusicPlayerBgm(MusicPlayParams musicPlayParams) {
        Log.d("Fensator", "jp.selvonia.sg.otome.audioplayer.bgm");
        // Skips the call when startApp has not yet created the BGM manager.
        if (this.musicManagerBgm != null) {
            this.fensatorMusicPlayer(this.musicManagerBgm, musicPlayParams);
        }
    }

    @Bridge("jp.selvonia.sg.otome.audioplayer.se")
    @SuppressWarnings("unused")
    public void fensatorMusicPlayerSe(MusicPlayParams musicPlayParams) {
        Log.d("Fensator", "jp.selvonia.sg.otome.audioplayer.se");
        // Same guard as the BGM bridge, for the separate SE manager.
        if (this.musicManagerSe != null) {
            this.fensatorMusicPlayer(this.musicManagerSe, musicPlayParams);
        }
    }

    @Bridge("jp.selvonia.sg.otome.movieplayer")
    @SuppressWarnings("unused")
    public void fensatorMoviePlayer(MusicPlayParams moviePlayParams) {
        Log.d("Fensator", "jp.selvonia.sg.otome.movieplayer");
        // Reuses MusicPlayParams, with audioId carrying the movie file name; no completion
        // callback is passed back to the page.
        this.moviePlay(moviePlayParams.getAudioId(), null);
    }

    // Example: "opening.mp4" splits to resource name "opening", which is resolved as a raw
    // resource of this package and played via an android.resource URI; getIdentifier returns 0 for
    // an unknown name.
    public void moviePlay(final String fileName, final MediaPlayer.OnCompletionListener completeListener) {
        // Stops any movie still running so a new call replaces it instead of overlapping it.
        movieManager.stop();
        String[] resourceName = fileName.split("\\.");
        int resourceId = this.getResources().getIdentifier(resourceName[0], "raw", this.getPackageName());
        Uri movieUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + resourceId);

        // The skip listener is replaced on each call so it always refers to the current
        // completeListener; skipping passes a null MediaPlayer to onFinishMovie.
        videoSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                movieManager.pause();
                onFinishMovie(completeListener, null);
            }
        });

        videoBg.setVisibility(View.VISIBLE);
        video.setVisibility(View.VISIBLE);
        videoSkipButton.setVisibility(View.VISIBLE);
        // Completion and error both end in onFinishMovie, so the overlay is hidden and the
        // caller's listener runs on either outcome.
        movieManager.play(movieUri, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != null) {
                    mp.stop();
                }
                onFinishMovie(completeListener, mp);
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == null) {
                    LogUtil.e(TAG, "MediaPlayer is null.");
                } else {
                    mp.stop();
                }
                // The what and extra codes are only logged; playback ends the same way for every
                // error.
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        LogUtil.e(TAG, "Media server died.");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        LogUtil.e(TAG, "Unspecified media player error.");
                        break;
                    default:
                        break;
                }

                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        LogUtil.e(TAG, "File or network related operation errors.");
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        LogUtil.e(TAG, "Bitstream is not conforming to the related coding standard or file spec.");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        LogUtil.e(TAG,
                                "Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.");
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        LogUtil.e(TAG, "Some operation takes too long to complete");
                        break;
                    case MediaPlayer.MEDIA_ERROR_SYSTEM:
                        LogUtil.e(TAG, "Low-Level system error.");
                        break;
                    default:
                        break;
                }
                onFinishMovie(completeListener, mp);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onFinishMovie runs only once.
                return true;
            }
        });
    }

    private void onFinishMovie(final MediaPlayer.OnCompletionListener completeListener, MediaPlayer mp) {
        // Hides the skip button, video and background together, undoing what moviePlay showed.
        videoSkipButton.setVisibility(View.GONE);
        video.setVisibility(View.GONE);
        videoBg.setVisibility(View.GONE);
        // Requests landscape and then portrait in a row, so portrait is the final requested
        // orientation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (completeListener != null) {
            completeListener.onCompletion(mp);
        }
    }

    @Bridge("jp.selvonia.sg.otome.partytrack.event")
    @SuppressWarnings("unused")
    public void fensatorPartytrackEvent(PartyTrackEventParams eventParams) {
        // Only logs the event ID; nothing is forwarded anywhere.
        int id = eventParams.getId();
        Log.d("Fensator", "jp.selvonia.sg.otome.partytrack.event: " + id);
    }

    @Bridge("jp.selvonia.sg.otome.screensize")
    @SuppressWarnings("unused")
    public void fensatorScreenSize(final Callback<ScreenSizeResult> callback) {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        // Pixel size is divided by scaledDensity and truncated, e.g. 1080x1920 px at scaledDensity
        // 3.0 gives 360x640; values are sent to the page as strings.
        int sdpw = (int) (size.x / dm.scaledDensity);
        int sdph = (int) (size.y / dm.scaledDensity);
        LogUtil.d("Fensator", String.format("ScreenSize. Width: %s/%s, Height: %s/%s", sdpw, size.x, sdph, size.y));


        ScreenSizeResult result = new ScreenSizeResult(Integer.toString(sdpw), Integer.toString(sdph));
        callback.succeed((WebViewBridge) this.webView.getWebView(), result);

    }

    @Bridge("jp.selvonia.sg.otome.idfafinder")
    @SuppressWarnings("unused")
    public void fensatorIdfaFinder(final Callback<IdfaFinderResult> callback) {
        Log.d("Fensator", "jp.selvonia.sg.otome.idfafinder");

        // Three outcomes: services available reads the ID in the background, a user-recoverable
        // error shows the system dialog, and anything else shows a toast.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            // getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread, so
            // it runs in doInBackground and the callback is sent from onPostExecute on the UI
            // thread.
            AsyncTask<Void, Void, String> adTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(final Void... params) {
                    String advertisingId = null;
                    try {
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this);
                        // With limit-ad-tracking on, the ID is treated as unavailable and null is
                        // returned.
                        advertisingId = info.isLimitAdTrackingEnabled() ? null : info.getId();

                    } catch (IOException e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                        // Unrecoverable error connecting to Google Play services.

                    } catch (IllegalStateException e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());

                    } catch (GooglePlayServicesRepairableException e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());

                    } catch (NoClassDefFoundError e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());

                    } catch (GooglePlayServicesNotAvailableException e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                        // Google Play services is not available entirely.

                    } catch (NullPointerException e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());

                    }
                    return advertisingId;
                }

                @Override
                protected void onPostExecute(String advertisingID) {
                    // When no ID was obtained, through an exception or limit-ad-tracking, the
                    // callback is never invoked and the page gets no reply.
                    if (advertisingID != null) {
                        IdfaFinderResult result = new IdfaFinderResult(advertisingID);
                        callback.succeed((WebViewBridge) MainActivity.this.webView.getWebView(), result);
                    }
                }
            };
            adTask.execute();
        } else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            LogUtil.i(TAG, String.format("user can handle this error. resultCode[%s]", resultCode));
            // Cancelling the system error dialog finishes the activity.
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MainActivity.this.finish();
                }
            }).show();
        } else {
            LogUtil.e(TAG, String.format("user cannot handle this error. resultCode[%s]", resultCode));
            Toast.makeText(this, "Google Play Services is not available.", Toast.LENGTH_LONG).show();
        }
    }

    // Backs the managed showDialog calls; the activity creates each dialog once per id and reuses
    // it, and unknown ids return null.
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case DIALOG_NO_GOOGLE_ACCOUNT:
                // The positive button opens the store URI and finishes the activity.
                dialog = new AlertDialog.Builder(this).setMessage(this.getString(R.string.no_google_account_message)).setPositiveButton(this.getString(R.string.dlg_btn_text_positive),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Urls.GOOGLE_PLAY_URI_STRING));
                                MainActivity.this.startActivity(intent);
                                MainActivity.this.finish();
                            }
                        }).create();
                break;

            //Account設定クリアダイアログ
            case DIALOG_ACCOUNT_CLEAR:

                // Confirming clears the transfer file, group ID, opening-movie flag, user info and
                // access token, then finishes; the negative button and cancel do nothing, so the
                // startup already under way continues with the stored credentials.
                dialog = new AlertDialog.Builder(this).setMessage(this.getResources().getText(R.string.clear_account)).setPositiveButton(this.getResources().getText(R.string.dlg_btn_text_positive),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // 認証情報ファイル削除
                                TransferFile.getInstance().delete(MainActivity.this.getApplicationContext());

                                // デバイスファイルのグループIDも初期化する。
                                GroupIdUtil.deleteGroupId();

                                //オープニングムービー再生済みフラグを初期化
                                MovieInfo.getInstance().setOpeningMoviePlayed(MainActivity.this.getApplicationContext(), false);

                                UserInfo.getInstance().set(MainActivity.this.getApplicationContext(),
                                        -1,
                                        "", "");

                                AccessTokenSingleton.getInstance().remove(MainActivity.this.getApplicationContext());

                                MainActivity.this.finish();
                            }
                        }).setNegativeButton(this.getResources().getText(R.string.dlg_btn_text_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }).create();
                break;
            default:
                break;
        }
        return dialog;
    }

}
