/*
 * Contract for copying an object's stored fields into a TransferDataBuilder and restoring them
 * from one.
 */
package jp.selvonia.hotel2;

import android.content.Context;

import jp.selvonia.hotel2.transfer.TransferDataBuilder;

public interface AbstractPreference {
	public void putDataAll(TransferDataBuilder builder);
	public void setDataAll(Context context, TransferDataBuilder builder);
}
