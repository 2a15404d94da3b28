/*
 * Runtime-retained class marker giving the layout resource that the bridge activity passes to
 * setContentView in onCreate.
 */
package fensator.webview.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * アクティビティの画面のレイアウトリソースIDを示します。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Layout {

	int value();

}
