/*
 * Stand-in for what the device and its user do around the app under Robolectric: mounted external
 * storage, a media stack that "plays" any file, the media store a legacy-storage app sees, the
 * user answering the storage permission dialog, and the passing of time while the app's
 * background work and its main-thread callbacks run.
 */
package jp.selvonia.hotel2.host;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device and its user.
 */
public final class Host {

    /** Length, in ms, of every media file the device plays. */
    public static final int MEDIA_DURATION_MS = 2000;

    private static final long POLL_MS = 10;
    private static final long QUIET_MS = 300;
    private static final long SETTLE_LIMIT_MS = 5000;

    private Host() {
    }

    /** External storage mounted, every media data source playable (2 s long, no delay), the media store. */
    public static void prepareDevice(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0);
            }
        });
        Robolectric.buildContentProvider(LegacyMediaStore.class).create(MediaStore.AUTHORITY);
    }

    /**
     * The user grants what the activity last asked for (WRITE_EXTERNAL_STORAGE) and the answer is
     * delivered with the request code the activity used.
     */
    public static void grantStorageWhenAsked(Activity activity) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("the activity asked for no permission");
        }
        String[] permissions = request.requestedPermissions;
        int[] grants = new int[permissions.length];
        for (int i = 0; i < grants.length; i++) {
            grants[i] = PackageManager.PERMISSION_GRANTED;
        }
        Shadows.shadowOf(activity.getApplication()).grantPermissions(permissions);
        ((ActivityCompat.OnRequestPermissionsResultCallback) activity)
                .onRequestPermissionsResult(request.requestCode, permissions, grants);
    }

    /**
     * Runs the main looper (where AsyncTask results and other posts land) until done says so;
     * fails after timeoutMs.
     */
    public static void waitFor(BooleanSupplier done, long timeoutMs) {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            main.idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("not done within " + timeoutMs + " ms");
            }
            sleep();
        }
    }

    /**
     * Runs the main looper until nothing is left to do for a while: no main-thread message due, no
     * AsyncTask running or queued, no request open at the game server, and nothing new for
     * 300 ms. Gives up quietly after 5 s (a page that keeps polling never settles).
     */
    public static void settle() {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + SETTLE_LIMIT_MS;
        String last = null;
        long quietSince = -1;
        while (System.currentTimeMillis() < end) {
            main.idle();
            String stamp = busy(main) ? null : stamp();
            long now = System.currentTimeMillis();
            if (stamp == null || !stamp.equals(last)) {
                last = stamp;
                quietSince = stamp == null ? -1 : now;
            } else if (now - quietSince >= QUIET_MS) {
                return;
            }
            sleep();
        }
    }

    private static boolean busy(ShadowLooper main) {
        if (!main.isIdle()) {
            return true;
        }
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        }
        return false;
    }

    /** What the game server has seen, or "" when it was never started; null while it is busy. */
    private static String stamp() {
        GameServer server = GameServer.running();
        return server == null ? "" : server.activityStamp();
    }

    private static void sleep() {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError("interrupted");
        }
    }
}
