/*
 * Launch tests for a device with nothing saved, run against the test server. A successful first
 * start creates a user, checks the version, assigns a group id and loads the top page with the new
 * token and the app headers. A failing server instead sends the app to the error screen, with no
 * token kept.
 */
package jp.selvonia.hotel2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;

import fensator.webview.WebViewBridge;
import jp.selvonia.hotel2.activity.ErrorActivity;
import jp.selvonia.hotel2.activity.MainActivity;

public class FreshStartTest extends AppTestCase {

    @Test
    public void newUserIsCreatedSignedInAndSeesTheFirstPage() {
        MainActivity activity = launch();

        assertTrue(activity.getWebViewBridge() instanceof WebViewBridge);
        String token = AccessTokenSingleton.getInstance().getAccessToken().getAccessToken();
        // The issued token is appended to the top URL as a query parameter.
        assertEquals("https://app.hotel.example/?access_token=" + token, web(activity).getLastLoadedUrl());
        Map<String, String> headers = web(activity).getLastAdditionalHttpHeaders();
        assertEquals("Android", headers.get("X-APP-PLATFORM"));
        assertEquals("1.0.20", headers.get("X-APP-VERSION"));
        assertEquals("hotel2_app", headers.get("X-APP-CODE"));
        // Each start-up request is made exactly once.
        assertEquals(1, server.requests("/api/user/create").size());
        assertEquals(1, server.requests("/api/version/check").size());
        assertEquals(1, server.requests("/api/groupId/assign").size());
        assertNotNull(activity.iabService().getService());
    }

    @Test
    public void serverErrorOnSignUpOpensTheErrorScreen() {
        // Set before launch, so the user creation call fails.
        server.setFailing(true);

        MainActivity activity = launch();

        assertEquals(ErrorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(AccessTokenSingleton.getInstance().getAccessToken());
    }
}
