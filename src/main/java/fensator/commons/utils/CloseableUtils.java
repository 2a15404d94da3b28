package fensator.commons.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * {@code Closeable}のためのユーティリティです。
 */
public final class CloseableUtils {

	private CloseableUtils() {
	}

	/**
	 * {@code Closeable}を閉じます。閉じる際の{@code IOException}は無視します。
	 * @param closeable {@code Closeable}、{@code null}可
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// 閉じられなくても続行する
			}
		}
	}

}
