/*
 * Activity base whose onCreate reads layout and bridge view IDs from annotations on the concrete
 * class, shows the layout and keeps the bridge view.
 */
package fensator.webview;

import android.app.Activity;
import android.os.Bundle;

import fensator.webview.annotation.Layout;
import fensator.webview.annotation.WebViewBridgeResouce;

/**
 * {@link WebViewBridge}を持つアクティビティです。<br/>
 * {@link Layout}の画面を表示し、{@link WebViewBridgeResouce}のビューをブリッジとして保持します。
 * ページからは{@link fensator.webview.annotation.Domain}に含まれる名前の
 * {@link fensator.webview.annotation.Bridge}メソッドを呼び出せます。
 */
public abstract class AbstractWebViewBridgeActivity extends Activity {

	private WebViewBridge webViewBridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both annotations must be on the concrete class, or getAnnotation returns null and this
		// throws; the view lookup must come after setContentView.
		setContentView(getClass().getAnnotation(Layout.class).value());
		webViewBridge = (WebViewBridge) findViewById(getClass().getAnnotation(WebViewBridgeResouce.class).value());
	}

	/**
	 * @return 画面の{@link WebViewBridge}
	 */
	public WebViewBridge getWebViewBridge() {
		return webViewBridge;
	}

}
