package jp.selvonia.hotel2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.host.Host;
import jp.selvonia.hotel2.music.MusicManager;

public class LifecycleTest extends AppTestCase {

    @Test
    public void stopPausesBgmAndStopsSeRestartResumesBgmDestroyUnbindsBilling() throws Exception {
        ActivityController<MainActivity> controller = started();
        MainActivity activity = controller.get();
        page(activity, "jp.selvonia.sg.otome.audioplayer.bgm", "{\"audioId\":\"bgm01.ogg\",\"loop\":\"true\",\"action\":\"play\"}");
        page(activity, "jp.selvonia.sg.otome.audioplayer.se", "{\"audioId\":\"se01.ogg\",\"action\":\"play\"}");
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
        assertFalse(se.isPlaying());

        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.iabService().getServiceConnection()));
    }

    @Test
    public void bgmStoppedByThePageIsNotResumedOnRestart() throws Exception {
        ActivityController<MainActivity> controller = started();
        MainActivity activity = controller.get();
        page(activity, "jp.selvonia.sg.otome.audioplayer.bgm", "{\"audioId\":\"bgm01.ogg\",\"action\":\"play\"}");
        page(activity, "jp.selvonia.sg.otome.audioplayer.bgm", "{\"action\":\"stop\"}");
        controller.pause().stop().restart().start().resume();
        assertFalse(music(activity, "musicManagerBgm").isPlaying());
    }

    /** Launched as AppTestCase.launch does, keeping the controller to drive the lifecycle. */
    private ActivityController<MainActivity> started() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Host.grantStorageWhenAsked(controller.get());
        Host.settle();
        return controller;
    }

    /** What the page does: fensator.call(name, paramsJson, callbackName). */
    private static void page(MainActivity activity, String name, String json) throws Exception {
        Object fensator = web(activity).getJavascriptInterface("fensator");
        Method call = fensator.getClass().getMethod("call", String.class, String.class, String.class);
        call.setAccessible(true);
        call.invoke(fensator, name, json, "cb");
        Host.settle();
    }

    private static MusicManager music(MainActivity activity, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (MusicManager) field.get(activity);
    }
}
