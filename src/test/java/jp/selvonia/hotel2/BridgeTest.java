/*
 * Robolectric tests that drive the app's page bridge the way the page would. callPage sends a
 * named action, a JSON argument and a callback name. The tests then read back the JavaScript the
 * WebView last evaluated, the two music managers, the video view and the log. Account values
 * handed to the page are compared with the username and password of the first token request the
 * test server received, so these tests rely on launch() having signed in. The opening-movie flag
 * is checked through MovieInfo's saved preferences.
 */
package jp.selvonia.hotel2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.host.Host;
import jp.selvonia.hotel2.movie.MovieInfo;
import network.omo.hotel2.R;

/** The page's calls into the app: fensator.call(...), the android object, and the movie. */
public class BridgeTest extends AppTestCase {

    /**
     * The bridge action names used more than once; each is passed to callPage as the name of the
     * call.
     */
    private static final String BGM = "jp.selvonia.sg.otome.audioplayer.bgm";
    private static final String SE = "jp.selvonia.sg.otome.audioplayer.se";
    private static final String MOVIE = "jp.selvonia.sg.otome.movieplayer";

    /**
     * Reloads MovieInfo from preferences before reading the flag, so the check sees the persisted
     * value and not only the singleton's in-memory state.
     */
    private boolean moviePlayed() {
        MovieInfo.getInstance().getFromPref(app);
        return MovieInfo.getInstance().getOpeningMoviePlayed();
    }

    /**
     * The video view is looked up again on every call, so a freshly launched activity gets its own
     * view.
     */
    private static VideoView video(MainActivity activity) {
        return (VideoView) activity.findViewById(R.id.videoView1);
    }

    /**
     * Reads a parameter of the first token request, which launch() sends when it signs in. This
     * exposes the credentials the app holds without reaching into the app.
     */
    private String user(String name) {
        return server.requests("/api/token/issue").get(0).param(name);
    }

    /**
     * On a first start the opening movie is shown. Skipping it hides both the video and the skip
     * button and saves the played flag, so a second launch keeps the video hidden.
     */
    @Test
    public void openingMoviePlaysOnTheFirstStartUntilSkipped() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, video(activity).getVisibility());
        assertEquals("android.resource://network.omo.hotel2/" + R.raw.op, shadowOf(video(activity)).getVideoURIString());

        activity.findViewById(R.id.VideoSkipButton).performClick();

        assertEquals(View.GONE, video(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.VideoSkipButton).getVisibility());
        assertTrue(moviePlayed());
        assertEquals(View.GONE, video(launch()).getVisibility());
    }

    @Test
    public void bridgeCallsFromThePage() throws Exception {
        MainActivity activity = launch();

        // The datatransfer action answers through the named callback with an id and key, which
        // must equal the username and password sent at sign-in.
        callPage(activity, "jp.selvonia.sg.otome.datatransfer", "{}", "onData");
        assertEquals("onData({\"id\":\"" + user("username") + "\",\"key\":\"" + user("password") + "\"})",
                web(activity).getLastEvaluatedJavascript());

        // The SE starts at once. After idling the main looper for Host.MEDIA_DURATION_MS plus 500
        // ms, the non-looping SE has ended while the looping BGM still plays.
        callPage(activity, BGM, "{\"audioId\":\"bgm01.ogg\",\"loop\":\"true\",\"action\":\"play\"}", "");
        callPage(activity, SE, "{\"audioId\":\"se01.ogg\",\"loop\":\"false\",\"action\":\"play\"}", "");
        assertTrue(music(activity, "musicManagerSe").isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.MEDIA_DURATION_MS + 500));
        assertTrue(music(activity, "musicManagerBgm").isPlaying());
        assertFalse(music(activity, "musicManagerSe").isPlaying());
        // A stop action needs no audioId.
        callPage(activity, BGM, "{\"action\":\"stop\"}", "");
        assertFalse(music(activity, "musicManagerBgm").isPlaying());

        // The opening movie from launch is skipped first. Then the movie action with "op.mp4"
        // shows the video again on the raw op resource, so the extension is not part of the
        // resource name.
        activity.findViewById(R.id.VideoSkipButton).performClick();
        callPage(activity, MOVIE, "{\"audioId\":\"op.mp4\"}", "");
        assertEquals(View.VISIBLE, video(activity).getVisibility());
        assertEquals("android.resource://network.omo.hotel2/" + R.raw.op, shadowOf(video(activity)).getVideoURIString());

        // The event action logs its name and the id under the Fensator tag; only the newest entry
        // is checked.
        callPage(activity, "jp.selvonia.sg.otome.partytrack.event", "{\"id\":7}", "");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Fensator");
        assertEquals("jp.selvonia.sg.otome.partytrack.event: 7", logs.get(logs.size() - 1).msg);

        // Robolectric's default screen: 320 x 470 dp at mdpi.
        callPage(activity, "jp.selvonia.sg.otome.screensize", "{}", "onSize");
        assertEquals("onSize({\"width\":\"320\",\"height\":\"470\"})", web(activity).getLastEvaluatedJavascript());

        // The id is answered after background work, hence Host.settle(). The answer must hold 36
        // lowercase hex digits or hyphens, the shape of a UUID string.
        callPage(activity, "jp.selvonia.sg.otome.idfafinder", "{}", "onIdfa");
        Host.settle();
        assertTrue(web(activity).getLastEvaluatedJavascript(),
                web(activity).getLastEvaluatedJavascript().matches("onIdfa\\(\\{\"idfa\":\"[0-9a-f-]{36}\"\\}\\)"));
        // The user limits ad tracking: no id goes to the page.
        app.getSharedPreferences("adid", 0).edit().putBoolean("limit", true).commit();
        callPage(activity, "jp.selvonia.sg.otome.idfafinder", "{}", "onLimited");
        Host.settle();
        // With the limit flag saved in the "adid" preferences, the last evaluated script does not
        // start with the new callback name.
        assertFalse(web(activity).getLastEvaluatedJavascript().startsWith("onLimited"));
    }

    @Test
    public void androidObjectGivesScreenWidthAndAccount() {
        MainActivity activity = launch();
        // The object registered under the name "android" is fetched from the shadow WebView and
        // called directly as Java.
        JavaScriptInterface android = (JavaScriptInterface) web(activity).getJavascriptInterface("android");

        // The width is compared in pixels with the system display metrics.
        assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels, android.getScreenWidth());
        assertEquals(user("username"), android.getGameId());
        assertEquals(user("password"), android.getGamePassword());
    }

    @Test
    public void movieEndsWhenItCompletesOrFails() throws Exception {
        MainActivity activity = launch();

        shadowOf(video(activity)).getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, video(activity).getVisibility());
        assertTrue(moviePlayed());

        // A name without an extension also starts the movie again.
        callPage(activity, MOVIE, "{\"audioId\":\"op\"}", "");
        assertEquals(View.VISIBLE, video(activity).getVisibility());
        // An unknown error with an I/O extra code is enough to hide the video.
        shadowOf(video(activity)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(View.GONE, video(activity).getVisibility());
    }
}
