/*
 * Requests a binding to the Play Store billing service through the connection object that the main
 * activity's billing helper supplies, and logs whether the system accepted the request.
 */
package jp.selvonia.hotel2.util;

import android.content.Context;
import android.content.Intent;

import jp.selvonia.hotel2.activity.MainActivity;

/**
 * アプリ内課金のユーティリティ
 */
public final class IabUtil {

    private static final String TAG = IabUtil.class.getSimpleName();

    private IabUtil() {
    }

    /**
     * GooglePlayの課金サービスにバインドします。接続するとIabServiceが未消費アイテムの回復処理を始めます。
     *
     * @param activity MainActivity
     */
    public static void bind(MainActivity activity) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires for services
        // on current Android.
        serviceIntent.setPackage("com.android.vending");
        boolean bound = activity.bindService(serviceIntent, activity.iabService().getServiceConnection(), Context.BIND_AUTO_CREATE);
        LogUtil.d(TAG, "bind : " + bound);
    }
}
