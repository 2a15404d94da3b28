/*
 * Runs the bridge inside a Robolectric activity: a call outside the Domain labels is refused, a
 * Params argument is filled while static and Exclude fields stay untouched, and a Callback sends a
 * result as JSON to a named page function.
 */
package fensator.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import fensator.commons.json.annotation.Exclude;
import fensator.webview.annotation.Bridge;
import fensator.webview.annotation.Domain;
import fensator.webview.annotation.Layout;
import fensator.webview.annotation.WebViewBridgeResouce;
import fensator.webview.entity.Params;
import fensator.webview.entity.Result;
import jp.selvonia.hotel2.host.HostRunner;
import network.omo.hotel2.R;

/** The bridge's own rules, with an activity that joins it the way MainActivity does. */
@RunWith(HostRunner.class)
public class WebViewBridgeTest {

    /**
     * Public, static and with a public no-argument constructor, as argument() requires; the
     * Parcelable methods exist only to satisfy the interfaces.
     */
    public static class Item implements Params, Result {
        static String shared = "static";
        @Exclude
        String secret = "kept";
        String name;
        int count;
        boolean on;

        public Item() {
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    /**
     * Only names starting with jp or com are accepted; the layout and view IDs let onCreate find
     * the bridge.
     */
    @Domain({"jp", "com"})
    @Layout(R.layout.activity_main)
    @WebViewBridgeResouce(R.id.webView1)
    public static class PageActivity extends AbstractWebViewBridgeActivity {
        Item taken;

        @Bridge("jp.test.take")
        public void take(Item item) {
            taken = item;
        }

        // Matched by name but refused, since org is not a Domain label.
        @Bridge("org.test.take")
        public void takeOutsideTheDomain(Item item) {
            taken = item;
        }

        @Bridge("com.test.give")
        public void give(Callback<Item> callback) {
            Item item = new Item();
            item.name = "n";
            item.count = 2;
            callback.succeed(getWebViewBridge(), item);
        }
    }

    private static void call(PageActivity activity, String name, String params, String callback) throws Exception {
        Object fensator = shadowOf(activity.getWebViewBridge()).getJavascriptInterface(WebViewBridge.JAVASCRIPT_NAME);
        Method method = fensator.getClass().getMethod("call", String.class, String.class, String.class);
        // The bridge object's class has package access, so reflection calls it through
        // setAccessible.
        method.setAccessible(true);
        method.invoke(fensator, name, params, callback);
        // call only posts to the main looper; idling runs the dispatch before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callsOutsideTheDomainAreRefusedAndFieldsFollowTheJsonRules() throws Exception {
        PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        String json = "{\"shared\":\"x\",\"secret\":\"x\",\"name\":\"n\",\"count\":3,\"on\":true}";

        // Refused before any argument is built, so taken stays null.
        call(activity, "org.test.take", json, null);
        assertNull(activity.taken);

        call(activity, "jp.test.take", json, null);
        assertEquals("n", activity.taken.name);
        assertEquals(3, activity.taken.count);
        assertTrue(activity.taken.on);
        // The JSON values for secret and shared were ignored.
        assertEquals("kept", activity.taken.secret);
        assertEquals("static", Item.shared);

        // Params are null here, and a Callback argument ignores them; the expected string omits
        // secret and shared and shows on's default false.
        call(activity, "com.test.give", null, "page.got");
        assertEquals("page.got({\"name\":\"n\",\"count\":2,\"on\":false})",
                shadowOf(activity.getWebViewBridge()).getLastEvaluatedJavascript());
    }
}
