package jp.selvonia.hotel2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.host.GameServer;
import jp.selvonia.hotel2.host.Host;
import jp.selvonia.hotel2.host.HostRunner;
import jp.selvonia.hotel2.host.PlayStoreBillingService;
import jp.selvonia.hotel2.music.MusicManager;

/**
 * A fresh device for each test: the stand-in server reset, the unpaid billing service bound, and
 * a new process's state (no token in memory).
 */
@RunWith(HostRunner.class)
public abstract class AppTestCase {
    protected Application app;
    protected GameServer server;
    protected PlayStoreBillingService billing;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        Host.prepareDevice(app);
        server = GameServer.get();
        server.reset();
        billing = billingService();
        billing.register(app);
        AccessTokenSingleton.getInstance().remove(app);
    }

    /** The billing service the device has; tests of a paid purchase give another. */
    protected PlayStoreBillingService billingService() {
        return new PlayStoreBillingService();
    }

    /** Starts the app as the launcher would, the user granting storage if asked, and lets it settle. */
    protected ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        if (shadowOf(controller.get()).getLastRequestedPermission() != null) {
            Host.grantStorageWhenAsked(controller.get());
        }
        Host.settle();
        return controller;
    }

    protected MainActivity launch(Intent intent) {
        return start(intent).get();
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getWebViewBridge());
    }

    protected static String token() {
        return AccessTokenSingleton.getInstance().getAccessToken().getAccessToken();
    }

    /** The page calls fensator.call(name, paramsJson, callbackName); the call runs on the UI thread. */
    protected static void callPage(MainActivity activity, String name, String params, String callback) throws Exception {
        Object fensator = web(activity).getJavascriptInterface("fensator");
        Method method = fensator.getClass().getMethod("call", String.class, String.class, String.class);
        method.setAccessible(true);
        method.invoke(fensator, name, params, callback);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity's music player of that field name (musicManagerBgm, musicManagerSe): nothing public shows it. */
    protected static MusicManager music(MainActivity activity, String field) throws Exception {
        Field f = MainActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        return (MusicManager) f.get(activity);
    }
}
