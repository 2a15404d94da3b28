/*
 * The start: runs the app as Android would on a fresh install, with Robolectric as the device.
 * The stand-in game server and Play Store billing service are up, the user grants storage when
 * asked, and what the screen then shows is printed. Run: mvn -q test-compile surefire:test -Dtest=Start
 */
package jp.selvonia.hotel2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.selvonia.hotel2.activity.MainActivity;
import network.omo.hotel2.R;

@RunWith(HostRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepareDevice(app);
        GameServer.get().reset();
        new PlayStoreBillingService().register(app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.grantStorageWhenAsked(activity);
        Host.settle();

        System.out.println(describe(activity));
    }

    /** What the screen shows: the WebView's page, any dialog, the movie overlay, and any screen the app opened. */
    static String describe(MainActivity activity) {
        StringBuilder out = new StringBuilder("== Screen ==\n");
        ShadowWebView web = shadowOf(activity.getWebViewBridge());
        out.append("WebView URL: ").append(web.getLastLoadedUrl()).append('\n');
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                out.append("  header ").append(header.getKey()).append(": ").append(header.getValue()).append('\n');
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            out.append("Dialog: ").append(message == null ? "" : message.getText()).append('\n');
        }
        boolean movie = activity.findViewById(R.id.videoView1).getVisibility() == View.VISIBLE;
        out.append("Movie overlay: ").append(movie ? "playing, skip button shown" : "hidden").append('\n');
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                continue; // the permission dialog, answered already
            }
            out.append("Opened: ").append(next.getComponent() != null ? next.getComponent().getClassName() : next.toString()).append('\n');
        }
        return out.toString();
    }
}
