package com.solrafen.snappii.service.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms set with AlarmManager are lost on reboot: schedules the active ones again.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			SnappiiAlarmManager.sheduleAlarms(context);
		}
	}
}
