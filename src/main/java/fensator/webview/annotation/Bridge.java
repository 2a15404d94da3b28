/*
 * Runtime-retained method marker whose value the bridge compares, exactly, with the full called
 * name such as jp.test.take.
 */
package fensator.webview.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ページから呼び出せるメソッドを、その名前で示します。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Bridge {

	String value();

}
