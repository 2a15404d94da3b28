package jp.selvonia.hotel2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.host.Host;
import jp.selvonia.hotel2.util.ServerApiUtil;

public class ServerStateTest extends AppTestCase {

    private static final String TOP = "https://app.hotel.example/";

    private static Intent nextOpened(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static void assertMaintenancePage(MainActivity activity) {
        assertEquals(TOP, web(activity).getLastLoadedUrl());
        assertEquals("hotel2_app", web(activity).getLastAdditionalHttpHeaders().get("X-APP-CODE"));
        assertNull(nextOpened(activity));
    }

    @Test
    public void outdatedVersionLeadsToThePlayStore() {
        server.setCurrentVersion("1.0.21");
        MainActivity activity = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        Intent store = nextOpened(activity);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=network.omo.hotel2", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void currentVersionOrFailedCheckAsksForNoUpdate() {
        assertEquals("false", ServerApiUtil.versionCheck(app));
        server.setFailing(true);
        assertEquals("false", ServerApiUtil.versionCheck(app));
    }

    @Test
    public void versionCheckInMaintenanceShowsTheTopPage() throws Exception {
        AccessTokenSingleton.getInstance().setAccessToken(app, new AccessToken("bearer", "t1", 3600, "r1"));
        server.setMaintenance(true);

        MainActivity activity = launch();

        assertEquals(1, server.requests("/api/version/check").size());
        assertMaintenancePage(activity);
    }

    @Test
    public void maintenanceOnSignUpOrSignInShowsTheTopPage() {
        server.setMaintenance(true);
        assertMaintenancePage(launch());

        UserInfo.getInstance().set(app, 1, "alice", "pw");
        assertMaintenancePage(launch());
        assertEquals(1, server.requests("/api/token/issue").size());
        assertNull(AccessTokenSingleton.getInstance().getAccessToken());
    }
}
