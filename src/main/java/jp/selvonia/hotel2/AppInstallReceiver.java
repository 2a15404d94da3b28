/*
 * Broadcast receiver whose onReceive takes no action on the delivered intent.
 */
package jp.selvonia.hotel2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
