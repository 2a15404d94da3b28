package jp.selvonia.hotel2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import jp.selvonia.hotel2.activity.ErrorActivity;
import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.host.Host;
import jp.selvonia.hotel2.host.PlayStoreBillingService;

/** Purchases from the page with the stand-in store, whose user never pays. */
public class PurchaseTest extends AppTestCase {

    /** The page navigates to url as the WebView would; returns the path the app then loaded, or null. */
    static String navigate(MainActivity activity, String url, boolean started) {
        WebView view = activity.getWebViewBridge();
        view.loadUrl("about:blank");
        if (started) {
            web(activity).getWebViewClient().onPageStarted(view, url, null);
        } else {
            assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(view, url));
        }
        Host.settle();
        String loaded = web(activity).getLastLoadedUrl();
        return "about:blank".equals(loaded) ? null : Uri.parse(loaded).getPath();
    }

    @Test
    public void cancelledBuyFlowLoadsThePurchaseErrorPage() {
        MainActivity activity = launch();

        String url = "application:?func=purchase_start&itemId=gem1&developerPayload=p1";
        assertNull(navigate(activity, url, false));
        assertNull(navigate(activity, url, true)); // the same URL again: the buy flow starts once
        billing.answerBuyFlow(activity);
        Host.settle();

        assertEquals("/api/googleplay/purchase/error", Uri.parse(web(activity).getLastLoadedUrl()).getPath());
        assertTrue(server.requests("/api/googleplay/purchase").isEmpty());
        ShadowActivity.IntentForResult more = shadowOf(activity).peekNextStartedActivityForResult();
        assertFalse(more != null && PlayStoreBillingService.ACTION_PURCHASE.equals(more.intent.getAction()));
    }

    @Test
    public void missingParameterLoadsThePurchaseErrorPageAndUnknownFuncTheErrorScreen() {
        MainActivity activity = launch();
        String error = "/api/googleplay/purchase/error";

        assertEquals(error, navigate(activity, "application:?func=purchase_start&developerPayload=p1", false));
        assertEquals(error, navigate(activity, "application:?func=purchase_start&itemId=gem1", false));
        assertEquals(error, navigate(activity, "application:?itemId=gem1&developerPayload=p1", false));

        assertNull(navigate(activity, "application:?func=nothing", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
    }
}
