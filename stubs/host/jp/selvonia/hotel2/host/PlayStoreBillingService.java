/*
 * Stand-in for the Play Store app's In-app Billing v3 service (what the app binds with
 * "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending) and for
 * its buy screen. As it stands it is a store where the user never pays: nothing is owned, and the
 * buy screen comes back cancelled. Whether the user pays is decided by paid(); a test-only
 * subclass that answers true gets the paying store (bought items are owned until consumed).
 */
package jp.selvonia.hotel2.host;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * The billing service and buy screen. Register it with {@link #register(Application)} before the
 * app binds; answer a buy screen the app opened with {@link #answerBuyFlow(Activity)}.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {

    /** The action of the buy screen's intent. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    /** Extras of the buy screen's intent. */
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String EXTRA_PACKAGE_NAME = "packageName";

    /** Billing v3 response codes. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String PRICE = "\u00a5120";

    /** A bought item that has not been consumed. */
    private static final class Owned {
        final String sku;
        final String purchaseData;
        final String signature;
        final String purchaseToken;

        Owned(String sku, String purchaseData, String signature, String purchaseToken) {
            this.sku = sku;
            this.purchaseData = purchaseData;
            this.signature = signature;
            this.purchaseToken = purchaseToken;
        }
    }

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final List<Owned> owned = new ArrayList<Owned>();
    private Application application;
    private KeyPair keyPair;
    private int nextOrder = 1;
    private int nextRequestCode = 1;

    /** Whether the user pays on the buy screen. The stand-in's user never does. */
    protected boolean paid() {
        return false;
    }

    /** Makes bindService to com.android.vending reach this service. */
    public void register(Application app) {
        synchronized (lock) {
            this.application = app;
        }
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), this);
    }

    // -------------------------------------------------------------------------
    // IInAppBillingService

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        if (apiVersion < 3) {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            details.add("{\"productId\":" + GameServer.quote(sku) + ",\"type\":"
                    + GameServer.quote(type == null ? ITEM_TYPE_INAPP : type) + ",\"price\":"
                    + GameServer.quote(PRICE) + "}");
        }
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (apiVersion < 3) {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        if (sku == null || sku.length() == 0 || !ITEM_TYPE_INAPP.equals(type)) {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            return result;
        }
        int requestCode;
        synchronized (lock) {
            if (findBySku(sku) != null) {
                result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                return result;
            }
            requestCode = nextRequestCode++;
        }
        Intent buy = new Intent(ACTION_PURCHASE);
        buy.putExtra(EXTRA_SKU, sku);
        buy.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        buy.putExtra(EXTRA_PACKAGE_NAME, packageName);
        PendingIntent pendingIntent = PendingIntent.getActivity(context(), requestCode, buy, PendingIntent.FLAG_IMMUTABLE);
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putParcelable("BUY_INTENT", pendingIntent);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        if (apiVersion < 3) {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            synchronized (lock) {
                for (Owned item : owned) {
                    skus.add(item.sku);
                    data.add(item.purchaseData);
                    signatures.add(item.signature);
                }
            }
        }
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) {
            return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }
        synchronized (lock) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).purchaseToken.equals(purchaseToken)) {
                    owned.remove(i);
                    return BILLING_RESPONSE_RESULT_OK;
                }
            }
        }
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    // -------------------------------------------------------------------------
    // for tests

    /**
     * Puts a bought, unconsumed item in place, as if an earlier purchase was never consumed. Only
     * a paying store has such items; on the stand-in (paid() false) this does nothing. An item
     * already owned stays as it is.
     */
    public void own(String sku) {
        if (!paid()) {
            return;
        }
        synchronized (lock) {
            if (findBySku(sku) == null) {
                buy(context().getPackageName(), sku, "");
            }
        }
    }

    /**
     * The user answers the buy screen the activity opened last (through getBuyIntent's
     * PendingIntent): cancelled with RESPONSE_CODE 1 when unpaid; paid, with the purchase data and
     * its signature, when paid() says so.
     */
    public void answerBuyFlow(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // startIntentSenderForResult on the buy PendingIntent is kept by Robolectric as an activity
        // started for a result (with the app's request code, 1001) and as a started activity.
        ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
        if (forResult == null || forResult.intent == null || !ACTION_PURCHASE.equals(forResult.intent.getAction())) {
            throw new IllegalStateException("the activity opened no buy screen to answer");
        }
        shadow.getNextStartedActivityForResult();
        Intent started = Shadows.shadowOf(context()).peekNextStartedActivity();
        if (started != null && ACTION_PURCHASE.equals(started.getAction())) {
            Shadows.shadowOf(context()).getNextStartedActivity();
        }
        Intent data = result(forResult.intent);
        shadow.receiveResult(forResult.intent, resultCode(data), data);
    }

    // -------------------------------------------------------------------------

    private static int resultCode(Intent data) {
        return data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED) == BILLING_RESPONSE_RESULT_OK
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /** The buy screen's answer for a buy intent. */
    private Intent result(Intent buy) {
        Intent data = new Intent();
        if (!paid()) {
            data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
            return data;
        }
        String sku = buy.getStringExtra(EXTRA_SKU);
        String packageName = buy.getStringExtra(EXTRA_PACKAGE_NAME);
        if (packageName == null) {
            packageName = context().getPackageName();
        }
        Owned item;
        synchronized (lock) {
            if (findBySku(sku) != null) {
                data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                return data;
            }
            item = buy(packageName, sku, buy.getStringExtra(EXTRA_DEVELOPER_PAYLOAD));
        }
        data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", item.purchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", item.signature);
        return data;
    }

    /** Records a new bought item and returns it. */
    private Owned buy(String packageName, String sku, String developerPayload) {
        synchronized (lock) {
            String purchaseToken = token();
            String purchaseData = "{\"orderId\":" + GameServer.quote("GPA." + nextOrder++)
                    + ",\"packageName\":" + GameServer.quote(packageName)
                    + ",\"productId\":" + GameServer.quote(sku)
                    + ",\"purchaseTime\":" + System.currentTimeMillis()
                    + ",\"purchaseState\":0"
                    + ",\"developerPayload\":" + GameServer.quote(developerPayload)
                    + ",\"purchaseToken\":" + GameServer.quote(purchaseToken) + "}";
            Owned item = new Owned(sku, purchaseData, sign(purchaseData), purchaseToken);
            owned.add(item);
            return item;
        }
    }

    private Owned findBySku(String sku) {
        for (Owned item : owned) {
            if (item.sku.equals(sku)) {
                return item;
            }
        }
        return null;
    }

    /** SHA1withRSA over the purchase data with this store's own key, Base64, as Play signs. */
    private String sign(String purchaseData) {
        try {
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048, random);
                keyPair = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(purchaseData.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException("cannot sign the purchase", e);
        }
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private Application context() {
        synchronized (lock) {
            if (application != null) {
                return application;
            }
        }
        return RuntimeEnvironment.getApplication();
    }
}
