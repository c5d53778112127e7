package com.solrafen.snappii.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.utils.Utils;

/**
 * Starts OfflineSubmitService on the OFFLINE_SUBMIT broadcast, and when the device gets back
 * online, so queued submissions and data changes are sent.
 */
public class OfflineSubmitReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean backOnline = ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && Utils.isConnected();
		if (backOnline || OfflineSubmitService.getOfflineSubmitIntentAction(context).equals(action)) {
			context.startService(new Intent(context, OfflineSubmitService.class));
		}
	}
}
