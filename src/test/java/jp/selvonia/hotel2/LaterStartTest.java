/*
 * Start-up with saved state. A token or account is found either in the app's preferences or only
 * in the transfer file. A saved account signs in through the token endpoint and no user is
 * created. The tests also cover a sign-in the server refuses, a deep link that chooses the first
 * page's path, and the push-notice reaction sent at launch.
 */
package jp.selvonia.hotel2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import jp.selvonia.hotel2.activity.ErrorActivity;
import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.transfer.TransferFile;

public class LaterStartTest extends AppTestCase {

    private static final String TOP = "https://app.hotel.example/";

    /**
     * Clears the app's default preferences file, so the transfer file is the only place the saved
     * data remains.
     */
    private void forgetPreferences() {
        app.getSharedPreferences(app.getPackageName(), 0).edit().clear().commit();
    }

    @Test
    public void savedTokenLaunchesAndSavedUserSignsIn() throws Exception {
        server.addUser("alice", "pw");
        // token in preferences
        AccessTokenSingleton.getInstance().setAccessToken(app, new AccessToken("bearer", "t1", 3600, "r1"));
        assertEquals(TOP + "?access_token=t1", web(launch()).getLastLoadedUrl());
        // token in the transfer file only
        AccessTokenSingleton.getInstance().setAccessToken(app, new AccessToken("bearer", "t2==", 3600, "r2"));
        // The user is set before saving, so the transfer file holds both the token and the user.
        UserInfo.getInstance().set(app, 1, "alice", "pw");
        assertTrue(TransferFile.getInstance().saveTransferData(app));
        forgetPreferences();
        // The token is URL-encoded in the query, so each '=' becomes %3D.
        assertEquals(TOP + "?access_token=t2%3D%3D", web(launch()).getLastLoadedUrl());
        // A token found in the file loads the page without any sign-in request.
        assertEquals(0, server.requests("/api/token/issue").size());
        // user in preferences
        TransferFile.getInstance().delete(app);
        AccessTokenSingleton.getInstance().remove(app);
        // With no token but a saved user, the app signs in as that user and loads the page with
        // the newly issued token.
        MainActivity activity = launch();
        assertEquals("alice", server.requests("/api/token/issue").get(0).param("username"));
        assertEquals(TOP + "?access_token=" + token(), web(activity).getLastLoadedUrl());
        // user in the transfer file only
        AccessTokenSingleton.getInstance().remove(app);
        assertTrue(TransferFile.getInstance().saveTransferData(app));
        forgetPreferences();
        activity = launch();
        assertEquals("alice", server.requests("/api/token/issue").get(1).param("username"));
        assertEquals(TOP + "?access_token=" + token(), web(activity).getLastLoadedUrl());
        // Across all four cases the saved user is reused and no user is created.
        assertEquals(0, server.requests("/api/user/create").size());
    }

    @Test
    public void savedUserRefusedBySignInOpensTheErrorScreen() {
        // "ghost" was never added to the test server, so sign-in fails and start-up stops before
        // the version check.
        UserInfo.getInstance().set(app, 1, "ghost", "pw");

        MainActivity activity = launch();

        assertEquals(ErrorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(AccessTokenSingleton.getInstance().getAccessToken());
        assertEquals(0, server.requests("/api/version/check").size());
    }

    @Test
    public void deepLinkOpensItsPathFirst() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("hotel2://open?openPath=mypage/")));

        // The openPath value is placed between the top URL and the token query.
        assertEquals(TOP + "mypage/?access_token=" + token(), web(activity).getLastLoadedUrl());
    }

    @Test
    public void openedFromPushNoticeSendsTheReaction() {
        server.addUser("alice", "pw");
        UserInfo.getInstance().set(app, 1, "alice", "pw");

        launch(new Intent(Intent.ACTION_MAIN).putExtra("pushNoticeScheduleId", "n7"));

        // The schedule id from the launch intent's extra is recorded as a reaction on the server
        // under the key for the signed-in user.
        assertEquals("[n7]", server.reactions("sg_alice").toString());
    }
}
