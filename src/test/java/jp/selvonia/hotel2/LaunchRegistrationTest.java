/*
 * Launch-time registration with the test server. A push token saved earlier in the instance-id
 * service's preferences is sent to the device registration endpoint for the signed-in user. It is
 * removed from preferences only when the server accepts it. The group-id request also reports
 * other installed launcher apps, and the assigned id is stored locally and sent again on the next
 * launch.
 */
package jp.selvonia.hotel2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import jp.selvonia.hotel2.util.GroupIdUtil;

public class LaunchRegistrationTest extends AppTestCase {

    @Test
    public void pushTokenSavedEarlierIsSentAtLaunchAndForgotten() {
        // The token is planted under the same preferences name and key that the instance-id
        // service uses.
        SharedPreferences fcm = app.getSharedPreferences(FirebaseInstanceIDServiceExtension.PREFERENCES_NAME, 0);
        fcm.edit().putString(FirebaseInstanceIDServiceExtension.TOKEN_KEY, "fcm-1").commit();

        launch();

        assertEquals("fcm-1", server.registrationOf(UserInfo.getInstance().getUserName()));
        assertFalse(fcm.contains(FirebaseInstanceIDServiceExtension.TOKEN_KEY));
    }

    @Test
    public void pushTokenIsKeptWhenTheServerDoesNotRegisterIt() throws Exception {
        SharedPreferences fcm = app.getSharedPreferences(FirebaseInstanceIDServiceExtension.PREFERENCES_NAME, 0);
        fcm.edit().putString(FirebaseInstanceIDServiceExtension.TOKEN_KEY, "fcm-1").commit();
        // A saved token with a user the server does not know; the second launch also runs during
        // maintenance.
        AccessTokenSingleton.getInstance().setAccessToken(app, new AccessToken("bearer", "t1", 3600, "r1"));
        UserInfo.getInstance().set(app, 1, "ghost", "pw");

        launch();
        server.setMaintenance(true);
        launch();

        // Registration is attempted on both launches, and the token survives both because neither
        // registration succeeds.
        assertEquals(2, server.requests("/api/device/register").size());
        assertEquals("fcm-1", fcm.getString(FirebaseInstanceIDServiceExtension.TOKEN_KEY, null));
    }

    @Test
    public void groupIdIsAssignedWithSisterAppsSavedAndSentAgain() throws Exception {
        // Registers a launcher activity of another package with the shadow package manager, so the
        // app's check for installed apps finds it. The server records it as samurai_app.
        ComponentName samurai = new ComponentName("jp.selvonia.samurai", "jp.selvonia.samurai.Top");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(samurai);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(samurai, launcher);

        launch();
        String user = UserInfo.getInstance().getUserName();
        String assigned = server.groupIdOf(user);
        assertNotNull(assigned);
        assertEquals("[samurai_app]", server.installingApps(user).toString());
        // The assigned id is stored where GroupIdUtil.fetchGroupId reads it.
        assertEquals(assigned, GroupIdUtil.fetchGroupId());

        launch();
        // The second launch sends the stored id as the groupId parameter of its assign request.
        assertEquals(assigned, server.requests("/api/groupId/assign").get(1).param("groupId"));
    }
}
