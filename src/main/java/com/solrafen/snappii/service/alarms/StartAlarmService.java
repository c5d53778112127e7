/*
 * Unwraps the alarm record from the wakeful intent and starts AlarmActivity with it and the snooze
 * count, which defaults to 0. The wake lock is released in finally, so it is freed even if
 * unwrapping fails.
 */
package com.solrafen.snappii.service.alarms;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.ui.activities.AlarmActivity;

/**
 * Started by SnappiiAlarmManager.Receiver under a wake lock: opens AlarmActivity for the wrapped
 * alarm and its snooze count, then releases the wake lock.
 */
public class StartAlarmService extends IntentService {

	public StartAlarmService() {
		super(StartAlarmService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Bundle wrapper = intent.getBundleExtra(SnappiiAlarmManager.ALARM_WRAPPER_KEY);
			// The bundle holds an app class, so it needs the app's class loader to deserialize the
			// record.
			wrapper.setClassLoader(getClassLoader());
			AlarmRecord alarm = (AlarmRecord) wrapper.getSerializable(SnappiiAlarmManager.ALARM_KEY);
			Intent alarmIntent = new Intent(this, AlarmActivity.class);
			alarmIntent.putExtra(SnappiiAlarmManager.ALARM_KEY, alarm);
			alarmIntent.putExtra(SnappiiAlarmManager.SNOOZE_NUMBER_KEY, intent.getIntExtra(SnappiiAlarmManager.SNOOZE_NUMBER_KEY, 0));
			// Required because the activity is started from a service, outside any task.
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(alarmIntent);
		} finally {
			SnappiiAlarmManager.Receiver.completeWakefulIntent(intent);
		}
	}
}
