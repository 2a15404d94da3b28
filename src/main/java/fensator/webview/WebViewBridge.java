/*
 * WebView that exposes one JavaScript object to pages and turns its calls into method calls on the
 * hosting activity. A call arrives on a WebView thread and is posted to the main thread. There it
 * is checked against the activity's Domain labels, matched to a Bridge method by full name, and
 * invoked with a Callback or with a Params object filled from JSON. setWebViewClient wraps the
 * app's client so that a skip exception from onPageStarted stops in the wrapper.
 */
package fensator.webview;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import fensator.webview.annotation.Bridge;
import fensator.webview.annotation.Domain;
import fensator.webview.entity.Params;
import fensator.webview.exception.SkipDomainCheckRuntimeException;

/**
 * ページとアクティビティを橋渡しする{@code WebView}です。<br/>
 * ページは {@code fensator.call(name, paramsJson, callbackName)} でアクティビティの
 * {@link Bridge}メソッドを呼び出します。名前の先頭ラベルがアクティビティの{@link Domain}に
 * 含まれない呼び出しは拒否します。
 */
public class WebViewBridge extends WebView {

	private static final String TAG = WebViewBridge.class.getSimpleName();

	/** ページに公開するJavaScriptオブジェクトの名前 */
	public static final String JAVASCRIPT_NAME = "fensator";

	/**
	 * JavascriptInterface methods run on a WebView background thread, not the UI thread, so calls
	 * are handed to the main looper through this handler.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public WebViewBridge(Context context) {
		super(context);
		init();
	}

	public WebViewBridge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WebViewBridge(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Run from each constructor, so the interface is registered whether the view is built in code
	 * or inflated from a layout.
	 */
	private void init() {
		addJavascriptInterface(new JavascriptBridge(), JAVASCRIPT_NAME);
	}

	/**
	 * ページから呼び出されるJavaScriptオブジェクトです。呼び出しはUIスレッドで実行します。
	 */
	final class JavascriptBridge {

		@JavascriptInterface
		public void call(final String name, final String paramsJson, final String callbackName) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					dispatch(name, paramsJson, callbackName);
				}
			});
		}

	}

	private void dispatch(String name, String paramsJson, String callbackName) {
		// The context the view was created with is the target; its class must carry Domain and the
		// Bridge methods.
		Object target = getContext();
		Class<?> targetClass = target.getClass();

		Domain domain = targetClass.getAnnotation(Domain.class);
		// The label is the text before the first dot: jp.test.take gives jp, a name with no dot is
		// its own label, and null stays null, which no list contains; a class without Domain
		// refuses every call.
		String label = name == null ? null : name.split("\\.", 2)[0];
		if (domain == null || !Arrays.asList(domain.value()).contains(label)) {
			Log.w(TAG, "refused: " + name);
			return;
		}

		// getMethods lists only public methods, inherited ones included; a match needs a Bridge
		// value equal to the whole name and exactly one parameter.
		for (Method method : targetClass.getMethods()) {
			Bridge bridge = method.getAnnotation(Bridge.class);
			if (bridge == null || !bridge.value().equals(name) || method.getParameterTypes().length != 1) {
				continue;
			}
			try {
				// Failures from building the argument, and exceptions from the method wrapped in
				// InvocationTargetException, are logged here and do not reach the looper.
				method.invoke(target, argument(method.getParameterTypes()[0], paramsJson, callbackName));
			} catch (Exception e) {
				Log.e(TAG, "failed: " + name, e);
			}
			// Stops at the first match even when it failed; getMethods has no defined order, so
			// with two equal Bridge names the chosen method is unspecified.
			return;
		}
		Log.w(TAG, "no bridge method: " + name);
	}

	/**
	 * A Callback parameter gets the page's function name and ignores the JSON; a concrete Params
	 * type is created and filled from it; any other type throws, which dispatch logs.
	 */
	private static Object argument(Class<?> type, String paramsJson, String callbackName) throws Exception {
		if (Callback.class.isAssignableFrom(type)) {
			return new Callback<>(callbackName);
		}
		if (Params.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
			// Needs a public no-argument constructor; a non-static inner class has none, so
			// getConstructor would throw.
			Object params = type.getConstructor().newInstance();
			// A null or empty string becomes {}, so every field keeps its constructor value;
			// malformed JSON throws JSONException.
			JsonFields.fromJson(new JSONObject(paramsJson == null || paramsJson.isEmpty() ? "{}" : paramsJson), params);
			return params;
		}
		throw new IllegalArgumentException("unsupported argument: " + type.getName());
	}

	/**
	 * アプリの{@code WebViewClient}を包んで設定します。すべてのコールバックはそのまま渡し、
	 * {@code onPageStarted}が投げた{@link SkipDomainCheckRuntimeException}はここで止めます。
	 */
	@Override
	public void setWebViewClient(WebViewClient client) {
		super.setWebViewClient(new ClientWrapper(client));
	}

	/**
	 * Only the callbacks overridden here reach the wrapped client; any other callback gets
	 * WebViewClient's own default.
	 */
	private static final class ClientWrapper extends WebViewClient {

		private final WebViewClient client;

		ClientWrapper(WebViewClient client) {
			this.client = client;
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return client.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return client.shouldOverrideUrlLoading(view, request);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				client.onPageStarted(view, url, favicon);
			} catch (SkipDomainCheckRuntimeException e) {
				Log.d(TAG, "skipped: " + url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			client.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			client.onLoadResource(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return client.shouldInterceptRequest(view, request);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			client.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			client.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			client.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			client.onFormResubmission(view, dontResend, resend);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			client.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			client.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			client.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			client.onScaleChanged(view, oldScale, newScale);
		}

	}

}
