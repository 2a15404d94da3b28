/*
 * Tracking hooks that only write debug logs of their arguments; the class has no instances and no
 * tracker state, and the currency and quantity constants are not read by these methods.
 */
package jp.selvonia.hotel2.util;

import android.content.Context;

/**
 * トラッカー系のメソッドを使用するクラス<br/>
 * また、Trackerに依存する処理はこのクラス内に押し込める
 */
public final class TrackerUtil {

	private static final String TAG = TrackerUtil.class.getSimpleName();
	
	/**
	 * 通貨単位
	 */
	private static final String PRICE_CURRENCY = "JPY";
	
	/**
	 * PaymentCompleteの数量<br/>
	 * 常に1とする
	 */
	private static final int PAYMENT_QUANTITY = 1;
	
	private TrackerUtil() {
		
	}
	
	/**
	 * イニシャライズ
	 */
	public static void init(final Context context) {
		
		// Only a log line is written; no tracker is set up.
		LogUtil.d(TAG, "init : url=hotel2://app.example");
				
	}

	/**
	 * ペイメントコンプリート
	 */
	public static void paymentComplete(final String orderID,
			final String productIdentifier, final float price) {
	
		// The order, product and price are logged one per line, and nothing else is sent.
		LogUtil.d(TAG, "paymentComplete");
		LogUtil.d(TAG, "paymentComplete : orderID=" + orderID);
		LogUtil.d(TAG, "paymentComplete : productID=" + productIdentifier);
		LogUtil.d(TAG, "paymentComplete : price=" + price);
	}
}
