/*
 * Lifecycle steps of MainActivity and their effect on the WebView and the two music managers.
 * Pausing and stopping pauses the WebView and silences both players. Restarting resumes the
 * WebView and only the BGM, and destroying unbinds the billing service connection. Every media
 * player is set to emulate invalid-state errors, so calling a released player fails the test as it
 * would on a device.
 */
package jp.selvonia.hotel2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.music.MusicManager;

public class LifecycleTest extends AppTestCase {

    @Test
    public void stopPausesBgmAndStopsSeRestartResumesBgmDestroyUnbindsBilling() throws Exception {
        // Players behave as a device's do: a released one throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // start() hands back the controller, so each lifecycle step can be driven and checked on
        // its own.
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        callPage(activity, "jp.selvonia.sg.otome.audioplayer.bgm", "{\"audioId\":\"bgm01.ogg\",\"loop\":\"true\",\"action\":\"play\"}", "cb");
        callPage(activity, "jp.selvonia.sg.otome.audioplayer.se", "{\"audioId\":\"se01.ogg\",\"action\":\"play\"}", "cb");
        MusicManager bgm = music(activity, "musicManagerBgm");
        MusicManager se = music(activity, "musicManagerSe");
        assertTrue(bgm.isPlaying());
        assertTrue(se.isPlaying());

        controller.pause().stop();
        assertTrue(web(activity).wasOnPauseCalled());
        assertFalse(bgm.isPlaying());
        assertFalse(se.isPlaying());

        assertFalse(web(activity).wasOnResumeCalled());
        controller.restart().start().resume();
        assertTrue(web(activity).wasOnResumeCalled());
        assertTrue(bgm.isPlaying());
        // The SE is not resumed after a restart; only the BGM is.
        assertFalse(se.isPlaying());

        controller.pause().stop().destroy();
        // The connection held by iabService must be among those the application unbound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.iabService().getServiceConnection()));
        // A page call that arrives after destroy still plays.
        callPage(activity, "jp.selvonia.sg.otome.audioplayer.bgm", "{\"audioId\":\"bgm01.ogg\",\"action\":\"play\"}", "cb");
        assertTrue(bgm.isPlaying());
    }

    @Test
    public void bgmStoppedByThePageIsNotResumedOnRestart() throws Exception {
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        callPage(activity, "jp.selvonia.sg.otome.audioplayer.bgm", "{\"audioId\":\"bgm01.ogg\",\"action\":\"play\"}", "cb");
        callPage(activity, "jp.selvonia.sg.otome.audioplayer.bgm", "{\"action\":\"stop\"}", "cb");
        // A full pause, stop, restart, start and resume cycle leaves the page's stop in force.
        controller.pause().stop().restart().start().resume();
        assertFalse(music(activity, "musicManagerBgm").isPlaying());
    }
}
