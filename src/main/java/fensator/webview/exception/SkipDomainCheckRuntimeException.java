/*
 * Unchecked exception with no fields of its own; the bridge's wrapping client recognizes it by
 * type alone.
 */
package fensator.webview.exception;

/**
 * 処理済みのURLの遷移を中断するために{@code WebViewClient#onPageStarted}から投げる例外です。<br/>
 * {@link fensator.webview.WebViewBridge}が受け止め、WebViewには届きません。
 */
public class SkipDomainCheckRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
