package jp.selvonia.hotel2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.host.GameServer;
import jp.selvonia.hotel2.host.Host;
import jp.selvonia.hotel2.host.HostRunner;
import jp.selvonia.hotel2.host.PlayStoreBillingService;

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
    protected MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            Host.grantStorageWhenAsked(activity);
        }
        Host.settle();
        return activity;
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getWebViewBridge());
    }
}
