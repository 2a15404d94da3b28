/*
 * Runtime-retained class marker giving the view ID that onCreate looks up and casts to
 * WebViewBridge after setting the layout.
 */
package fensator.webview.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * レイアウト中のWebViewBridgeのビューIDを示します。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebViewBridgeResouce {

	int value();

}
