package fensator.commons.utils;

import android.database.Cursor;

/**
 * {@code Cursor}のためのユーティリティです。
 */
public final class CursorUtils {

	private CursorUtils() {
	}

	/**
	 * {@code Cursor}を閉じます。
	 * @param cursor {@code Cursor}、{@code null}可
	 */
	public static void close(Cursor cursor) {
		// A null cursor is accepted and ignored.
		if (cursor != null) {
			cursor.close();
		}
	}

}
