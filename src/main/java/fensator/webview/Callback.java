/*
 * Keeps the page function name passed to the bridge and, on succeed, calls it in the page with the
 * result's fields as one JSON object, for example page.got({...}).
 */
package fensator.webview;

import fensator.webview.entity.Result;

/**
 * ページのコールバック関数です。結果をJSONにしてページの関数に渡します。
 */
public class Callback<T extends Result> {

	private final String callbackName;

	Callback(String callbackName) {
		this.callbackName = callbackName;
	}

	/**
	 * ページのコールバック関数を結果のJSONを引数にして呼び出します。
	 * @param webViewBridge ページを表示している{@link WebViewBridge}
	 * @param result 結果
	 */
	public void succeed(WebViewBridge webViewBridge, T result) {
		webViewBridge.evaluateJavascript(callbackName + "(" + JsonFields.toJson(result) + ")", null);
	}

}
