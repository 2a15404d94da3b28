package jp.selvonia.hotel2;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import org.junit.Test;

import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.host.GameServer;
import jp.selvonia.hotel2.host.Host;
import jp.selvonia.hotel2.host.PlayStoreBillingService;
import network.omo.hotel2.R;

/** Purchases with a store whose user pays (test code only). */
public class PaidPurchaseTest extends AppTestCase {
    private int priceQueries;

    @Override
    protected PlayStoreBillingService billingService() {
        return new PlayStoreBillingService() {
            @Override
            protected boolean paid() {
                return true;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                priceQueries++;
                return super.getSkuDetails(apiVersion, packageName, type, skus);
            }
        };
    }

    private void buy(MainActivity activity, String sku) {
        assertNull(PurchaseTest.navigate(activity, "application:?func=purchase_start&itemId=" + sku + "&developerPayload=p1", false));
        billing.answerBuyFlow(activity);
        Host.settle();
    }

    private List<String> owned() {
        return billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void paidPurchaseIsToldToTheServerConsumedAndFinished() {
        MainActivity activity = launch();
        buy(activity, "gem1");

        assertEquals(1, priceQueries);
        List<GameServer.Request> told = server.requests("/api/googleplay/purchase");
        assertEquals(1, told.size());
        assertTrue(told.get(0).param("purchaseData").contains("\"productId\":\"gem1\""));
        assertTrue(owned().isEmpty());
        assertEquals("https://app.hotel.example/api/googleplay/purchase/finish?itemId=gem1&access_token=" + token(),
                web(activity).getLastLoadedUrl());
    }

    @Test
    public void expiredTokenIsRefreshedAndThePurchaseResent() {
        MainActivity activity = launch();
        String old = token();
        server.expireAccessTokens();
        buy(activity, "gem2");

        assertEquals(2, server.requests("/api/googleplay/purchase").size());
        assertEquals("refresh_token", server.requests("/api/token/issue").get(1).param("grant_type"));
        assertNotEquals(old, token());
        assertTrue(owned().isEmpty());
        assertEquals("https://app.hotel.example/api/googleplay/purchase/finish?itemId=gem2&access_token=" + token(),
                web(activity).getLastLoadedUrl());
    }

    @Test
    public void ownedItemsAreRecoveredWhenBillingConnectsThenTheFirstPageLoads() {
        billing.own("gem3");
        billing.own("gem4");

        MainActivity activity = launch();

        List<GameServer.Request> told = server.requests("/api/googleplay/purchase");
        assertEquals(2, told.size());
        assertTrue(told.get(0).param("purchaseData").contains("\"productId\":\"gem3\""));
        assertTrue(told.get(1).param("purchaseData").contains("\"productId\":\"gem4\""));
        assertTrue(owned().isEmpty());
        assertEquals("https://app.hotel.example/?access_token=" + token(), web(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoView1).getVisibility());
    }

    @Test
    public void recoveryRefreshesAnExpiredTokenAndResendsTheItem() {
        launch().finish();
        server.expireAccessTokens();
        billing.own("gem6");

        MainActivity activity = launch();

        assertEquals(2, server.requests("/api/googleplay/purchase").size());
        assertTrue(owned().isEmpty());
        assertEquals("https://app.hotel.example/?access_token=" + token(), web(activity).getLastLoadedUrl());
    }

    @Test
    public void itemAlreadyOwnedLoadsThePurchaseErrorPage() {
        MainActivity activity = launch();
        billing.own("gem7");

        assertEquals("/api/googleplay/purchase/error",
                PurchaseTest.navigate(activity, "application:?func=purchase_start&itemId=gem7&developerPayload=p1", false));
        assertEquals(1, owned().size());
    }
}
