/*
 * Runtime-retained class marker listing accepted labels; a name's text before its first dot must
 * equal one entry.
 */
package fensator.webview.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ページからの呼び出しを受け付ける名前の先頭ラベルを示します。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Domain {

	String[] value();

}
