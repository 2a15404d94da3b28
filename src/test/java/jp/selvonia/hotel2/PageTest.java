/*
 * Drives MainActivity's WebView and WebViewClient directly through Robolectric shadows. The tests
 * cover the back key, URL routing, HTTP auth realms that re-issue tokens, the application: scheme
 * that runs app functions, saving images on a long press, and a debug option that clears the saved
 * account. Helpers collect the activities started since the last call, finish the opening movie
 * and read grant types from token requests. Host.settle() follows anything that completes in the
 * background. Results are read from the shadow WebView's last loaded URL, from started activities,
 * and from dialogs, toasts and files.
 */
package jp.selvonia.hotel2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import jp.selvonia.hotel2.activity.ErrorActivity;
import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.host.GameServer;
import jp.selvonia.hotel2.host.Host;
import jp.selvonia.hotel2.movie.MovieInfo;
import jp.selvonia.hotel2.transfer.TransferFile;
import network.omo.hotel2.R;

/** What the page and the WebView do around the app: keys, navigation, auth requests, long presses. */
public class PageTest extends AppTestCase {

    private static final String TOP = "https://app.hotel.example/";
    private static final String ERROR = ErrorActivity.class.getName();
    /**
     * An application: URL that calls the data transfer function for one account. Tests append
     * "&password=..." when a credential is needed.
     */
    private static final String TRANSFER = "application:?func=dataTransfer_start&username=alice";

    /**
     * The client the activity installed on its WebView, taken from the shadow.
     */
    private static WebViewClient client(MainActivity activity) {
        return web(activity).getWebViewClient();
    }

    /**
     * Runs queued main-looper tasks, such as the message posted when a dialog button is clicked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screens the app opened since the last call, newest first: class names, or "action data". */
    private static List<String> opened(MainActivity activity) {
        List<String> list = new ArrayList<String>();
        Intent next;
        // Each getNextStartedActivity call consumes one recorded intent, so the list also empties
        // the record. Tests call opened() once, ignoring the result, to drop the intents from
        // start-up.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // An implicit intent has no component, so it is described by its action and its data
            // URI joined by a space.
            list.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getData());
        }
        return list;
    }

    /** The device plays the opening movie to its end. */
    static void watchMovie(MainActivity activity) {
        shadowOf((VideoView) activity.findViewById(R.id.videoView1)).getOnCompletionListener().onCompletion(null);
    }

    private static void pressBack(MainActivity activity) {
        // A full key press is a down event followed by an up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void authRequest(MainActivity activity, String realm) {
        // The handler is a bare shadow instance and only the realm decides what the app does.
        // settle() waits for the token request and the reload that follow.
        client(activity).onReceivedHttpAuthRequest(activity.getWebViewBridge(),
                Shadow.newInstanceOf(HttpAuthHandler.class), "app.hotel.example", realm);
        Host.settle();
    }

    private List<String> grantTypes() {
        List<String> list = new ArrayList<String>();
        // Collects each token request's grant_type in the order the server received them.
        for (GameServer.Request request : server.requests("/api/token/issue")) {
            list.add(request.param("grant_type"));
        }
        return list;
    }

    @Test
    public void backKeyGoesBackInTheWebViewElseClosesTheApp() {
        MainActivity activity = launch();
        web(activity).pushEntryToHistory(TOP);
        web(activity).pushEntryToHistory(TOP + "mypage/");

        pressBack(activity);
        assertEquals(TOP, activity.getWebViewBridge().getUrl());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void debuggableBuildOffersToClearTheSavedAccount() {
        MainActivity first = launch();
        // The first launch, with the movie finished and the top page loaded, writes the group-id
        // file on external storage and the transfer data.
        watchMovie(first);
        client(first).onPageFinished(first.getWebViewBridge(), TOP);
        File groupId = new File(Environment.getExternalStorageDirectory(), "jp.selvonia/.metadata");
        assertTrue(groupId.exists() && TransferFile.getInstance().isExistTransferData(app));
        // Marks the installed package as debuggable, so the next launch offers the clear-account
        // dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.clear_account), shadowOf(dialog).getMessage().toString());
        // Accepting finishes the activity and removes the token, the user, the transfer file, the
        // group-id file and the movie-played flag.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertFalse(AccessTokenSingleton.getInstance().readFromPref(app));
        assertFalse(UserInfo.getInstance().getFromPref(app));
        assertFalse(TransferFile.getInstance().isExistTransferData(app));
        assertFalse(groupId.exists());
        MovieInfo.getInstance().getFromPref(app);
        assertFalse(MovieInfo.getInstance().getOpeningMoviePlayed());
    }

    @Test
    public void pagesAreRoutedByTheClient() {
        MainActivity activity = launch();
        WebView view = activity.getWebViewBridge();
        WebViewClient client = client(activity);
        // Drops the intents started during launch.
        opened(activity);

        // Outside URLs and mailto links are handed to the system as ACTION_VIEW, and true keeps
        // them out of the WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.com/x"));
        assertEquals(Collections.singletonList(Intent.ACTION_VIEW + " https://www.example.com/x"), opened(activity));
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@example.com"));
        assertEquals(Collections.singletonList(Intent.ACTION_VIEW + " mailto:support@example.com"), opened(activity));

        // This host loads inside the WebView with an identifier parameter added. It is joined with
        // '&' because the URL already has a query, and the app-code header goes with it.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://view.hotel.example/story?a=1"));
        assertEquals("https://view.hotel.example/story?a=1&identifier=hotel2_app", web(activity).getLastLoadedUrl());
        assertEquals("hotel2_app", web(activity).getLastAdditionalHttpHeaders().get("X-APP-CODE"));

        // A load error opens the error screen and marks that URL as failed. Loading it again is
        // blocked, and finishing it leaves the image view visible and saves no transfer data.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", TOP + "broken/");
        assertEquals(Collections.singletonList(ERROR), opened(activity));
        assertTrue(client.shouldOverrideUrlLoading(view, TOP + "broken/"));
        client.onPageStarted(view, TOP + "broken/", null);
        client.onPageFinished(view, TOP + "broken/");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
        assertFalse(TransferFile.getInstance().isExistTransferData(app));

        // Starting the top URL keeps the image view visible. Starting any other page turns the
        // WebView background white and hides the image view.
        client.onPageStarted(view, TOP, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
        client.onPageStarted(view, TOP + "mypage/", null);
        assertEquals(Color.WHITE, web(activity).getBackgroundColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView1).getVisibility());

        // The tutorial page followed by the my-page saves the transfer data and marks the login
        // reminder as scheduled in the app's preferences.
        client.onPageFinished(view, TOP + "tutorial/route/list");
        client.onPageFinished(view, TOP + "mypage/");
        assertTrue(TransferFile.getInstance().isExistTransferData(app));
        assertEquals("scheduled", app.getSharedPreferences(app.getPackageName(), 0).getString("LN_login", ""));
        // Once another page has loaded, the URL that failed loads again.
        assertFalse(client.shouldOverrideUrlLoading(view, TOP + "broken/"));
        // A link that java.net.URI refuses (a bad escape) opens the error screen; the app goes on.
        opened(activity);
        // The override check lets this URL through; starting it is what opens the error screen.
        assertFalse(client.shouldOverrideUrlLoading(view, TOP + "a%zz"));
        client.onPageStarted(view, TOP + "a%zz", null);
        assertEquals(ERROR, opened(activity).get(0));

        // Each Message carries a Runnable on the main looper. Clicking the positive button sends
        // the resend message, and idle() runs it. Only "resend" is recorded, so the other message
        // was not sent.
        final List<String> sent = new ArrayList<String>();
        Handler handler = new Handler(Looper.getMainLooper());
        client.onFormResubmission(view, Message.obtain(handler, new Runnable() {
            public void run() {
                sent.add("dontResend");
            }
        }), Message.obtain(handler, new Runnable() {
            public void run() {
                sent.add("resend");
            }
        }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.form_resubmission_dlg_title), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("resend"), sent);
    }

    @Test
    public void tokenRealmsSignInAgainAndReloadThePage() {
        MainActivity activity = launch();
        watchMovie(activity);
        String old = token();
        // The server expires every issued token, so the page's existing token stops working.
        server.expireAccessTokens();

        authRequest(activity, "expired_token");
        // The launch sign-in used a password grant, and the expired_token realm adds a refresh
        // grant. The result is a new token and a reload of the top page with it.
        assertEquals(Arrays.asList("password", "refresh_token"), grantTypes());
        assertNotEquals(old, token());
        assertEquals(TOP + "?access_token=" + token(), web(activity).getLastLoadedUrl());

        // The server has forgotten every token: the refresh answers invalid_grant.
        String username = UserInfo.getInstance().getUserName();
        // reset() also clears the recorded requests, so grantTypes() starts over. The user is
        // added again so a password sign-in can succeed.
        server.reset();
        server.addUser(username, UserInfo.getInstance().getPassword());
        authRequest(activity, "expired_token");
        // The refresh is refused and the app falls back to a password sign-in.
        assertEquals(Arrays.asList("refresh_token", "password"), grantTypes());
        assertEquals(TOP + "?access_token=" + token(), web(activity).getLastLoadedUrl());

        // The invalid_token realm goes straight to a password sign-in, with no refresh attempt.
        authRequest(activity, "invalid_token");
        assertEquals(Arrays.asList("refresh_token", "password", "password"), grantTypes());
        assertEquals(TOP + "?access_token=" + token(), web(activity).getLastLoadedUrl());
    }

    @Test
    public void dataTransferFromThePageSignsInAsThatAccount() {
        MainActivity activity = launch();
        WebView view = activity.getWebViewBridge();
        server.addUser("alice", "secret");
        opened(activity);

        // The application: URL is consumed. After the background sign-in the account becomes the
        // transferred one, the WebView loads the transfer-finish path with the new token, and no
        // screen opens.
        assertTrue(client(activity).shouldOverrideUrlLoading(view, TRANSFER + "&password=secret"));
        Host.settle();
        assertEquals("alice", UserInfo.getInstance().getUserName());
        assertEquals(TOP + "api/dataTransfer/finish?access_token=" + token(), web(activity).getLastLoadedUrl());
        assertEquals(Collections.emptyList(), opened(activity));

        // A wrong password opens the error screen and leaves the account already saved, including
        // its password.
        client(activity).shouldOverrideUrlLoading(view, TRANSFER + "&password=wrong");
        Host.settle();
        assertEquals(Collections.singletonList(ERROR), opened(activity));
        assertTrue(UserInfo.getInstance().getFromPref(app));
        assertEquals("secret", UserInfo.getInstance().getPassword());
        // Without a password the URL is refused at once; no settle is needed before the error
        // screen shows.
        client(activity).shouldOverrideUrlLoading(view, TRANSFER);
        assertEquals(Collections.singletonList(ERROR), opened(activity));
    }

    @Test
    public void longPressOnAnImageSavesIt() {
        MainActivity activity = launch();
        WebView view = activity.getWebViewBridge();
        // The hit test reports an image at a test-server URL, as a long press on a picture would.
        web(activity).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, server.imageUrl("cat")));

        // The listener returns false, so the WebView's own long-press handling still runs; the
        // download finishes in the background.
        assertFalse(shadowOf(view).getOnLongClickListener().onLongClick(view));
        Host.settle();

        // Exactly one file lands in the public Pictures directory. Its name is a fixed prefix, a
        // 14-digit timestamp and .png. A MediaStore row records its path and image/png, and a
        // success toast is shown.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("恋愛HOTEL_\\d{14}\\.png"));
        Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(saved[0].getPath(), row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
        assertEquals("image/png", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        assertEquals(app.getString(R.string.image_save_ok_msg), ShadowToast.getTextOfLatestToast());

        // An image served with no Content-Type is saved as .jpg.
        web(activity).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, server.imageUrl("cat").replace(".png", "")));
        shadowOf(view).getOnLongClickListener().onLongClick(view);
        Host.settle();
        assertTrue(Arrays.toString(saved[0].getParentFile().list()), Arrays.toString(saved[0].getParentFile().list()).contains(".jpg"));

        // With the server failing, the download fails and an alert shows the failure message
        // instead of a toast.
        server.setFailing(true);
        shadowOf(view).getOnLongClickListener().onLongClick(view);
        Host.settle();
        assertEquals(app.getString(R.string.image_save_ng_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void applicationUrlsRunOnceAndNeverReachTheWebView() {
        MainActivity activity = launch();
        WebView view = activity.getWebViewBridge();
        server.addUser("alice", "secret");
        opened(activity);

        // Starting the application URL as a page does not run it; only the override check does.
        // The token endpoint therefore sees two requests: the launch sign-in and one transfer
        // sign-in.
        client(activity).onPageStarted(view, TRANSFER + "&password=secret", null);
        assertTrue(client(activity).shouldOverrideUrlLoading(view, TRANSFER + "&password=secret"));
        Host.settle();
        assertEquals(2, server.requests("/api/token/issue").size());
        assertEquals(TOP + "api/dataTransfer/finish?access_token=" + token(), web(activity).getLastLoadedUrl());

        // An unknown function opens the error screen.
        client(activity).shouldOverrideUrlLoading(view, "application:?func=unknown");
        assertEquals(Collections.singletonList(ERROR), opened(activity));
        // An application URL with an itemId and no function loads the purchase-error path with the
        // current token.
        client(activity).shouldOverrideUrlLoading(view, "application:?itemId=1");
        assertEquals(TOP + "api/googleplay/purchase/error?access_token=" + token(), web(activity).getLastLoadedUrl());
    }

    @Test
    public void failedTokenRequestsShowMaintenanceOrTheErrorScreen() {
        MainActivity activity = launch();
        watchMovie(activity);
        opened(activity);

        // During maintenance a failed token request reloads the top URL without a token and opens
        // no screen.
        server.setMaintenance(true);
        authRequest(activity, "expired_token");
        assertEquals(TOP, web(activity).getLastLoadedUrl());

        server.setMaintenance(false);
        // A plain server failure on a token request opens the error screen instead.
        server.setFailing(true);
        authRequest(activity, "invalid_token");
        assertEquals(Collections.singletonList(ERROR), opened(activity));
    }
}
