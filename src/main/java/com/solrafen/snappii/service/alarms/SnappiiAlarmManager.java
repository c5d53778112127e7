/*
 * Registers AlarmRecord broadcasts with the system AlarmManager and passes them on to
 * StartAlarmService when they fire. Each record maps to a broadcast PendingIntent whose request
 * code is the record id, with the record stored in a Bundle under ALARM_WRAPPER_KEY.
 * FLAG_UPDATE_CURRENT makes registering a record again replace the extras of the earlier intent
 * with the same id. A snooze of a non-one-shot alarm uses the negated id, so it does not replace
 * the repeating alarm's PendingIntent; deactivateAlarm cancels both. sheduleAlarms registers every
 * active record from the database, and Receiver starts the service while holding a wake lock.
 */
package com.solrafen.snappii.service.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SnappiiAlarmManager {

    public static final String START_ALARM_ACTION = "com.solrafen.snappii.service.alarms.SnappiiAlarmManager.START_ALARM_ACTION";
    public static final String ALARM_WRAPPER_KEY = "alarm-wrapper";
    public static final String ALARM_KEY = "alarm";
    public static final String SNOOZE_NUMBER_KEY = "snooze-number";
    private static final String TAG = SnappiiAlarmManager.class.getSimpleName();
    public static final int MAX_SNOOZE_COUNT = 3;

    public static void sheduleAlarms(Context context) {
        AlarmHelper helper = new AlarmHelper(context);
        try {
            // If the query fails, the error is logged, no alarm is registered and the helper is
            // still closed.
            List<AlarmRecord> activeAlarms = helper.getActiveAlarms();
            for (AlarmRecord activeAlarm : activeAlarms) {
                activateAlarm(context, activeAlarm);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "", ex);
        } finally {
            helper.close();
        }
    }

    public static void activateAlarm(Context context, AlarmRecord activeAlarm) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getPendingAlarmIntent(context, activeAlarm);

        switch (activeAlarm.getType()) {
            case ONE_SHOT:
                // A one-shot alarm whose start time is now or earlier is not registered at all,
                // rather than fired at once.
                if (activeAlarm.getStartTime().compareTo(Calendar.getInstance().getTime()) > 0) {
                    manager.set(AlarmManager.RTC_WAKEUP, activeAlarm.getStartTime().getTime(), alarmIntent);
                }
                break;
            case ALARM:
            case REPEATBLE:
                // The first trigger is moved to the next future slot of the period, because the
                // stored start time may already be past.
                Date firstOccurence = calcFirstOccurence(activeAlarm);
                manager.setRepeating(AlarmManager.RTC_WAKEUP, firstOccurence.getTime(), getRepeatPeriod(activeAlarm), alarmIntent);
                break;
        }
    }

    public static void deactivateAlarm(Context context, AlarmRecord activeAlarm) {
        PendingIntent alarmIntent = getPendingAlarmIntent(context, activeAlarm);
        // getBroadcast with the same request code and an equal intent returns the registered
        // PendingIntent, so cancelling it disables the scheduled alarm.
        alarmIntent.cancel();
        if (activeAlarm.getType() != AlarmRecord.Type.ONE_SHOT) {
            // A pending snooze of a repeating alarm uses the negated id as its request code.
            activeAlarm.setId(-activeAlarm.getId());
            PendingIntent snoozeIntent = getPendingAlarmIntent(context, activeAlarm);
            // The id is negated back so the caller's record keeps its real id.
            activeAlarm.setId(-activeAlarm.getId());
            snoozeIntent.cancel();
        }
    }

    public static void updateAlarm(Context context, AlarmRecord alarm) {
        deactivateAlarm(context, alarm);
        // Cancelling first means a record that is no longer active ends up with no registration.
        if (alarm.isActive()) {
            activateAlarm(context, alarm);
        }
    }

    public static void snoozeAlarm(Context context, AlarmRecord activeAlarm, int snoozeNumber) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (activeAlarm.getType() != AlarmRecord.Type.ONE_SHOT) {
            // The negation lasts only while the snooze PendingIntent is built and is undone below,
            // so the caller's record keeps its real id.
            activeAlarm.setId(-activeAlarm.getId());
        }
        Intent alarmIntent = createAlarmIntent(context, activeAlarm);
        // The snooze count goes into the fired intent's extras next to the record.
        alarmIntent.putExtra(SNOOZE_NUMBER_KEY, snoozeNumber);
        PendingIntent pendingAlarmIntent = createPendingIntent(context, alarmIntent, activeAlarm);
        if (activeAlarm.getType() != AlarmRecord.Type.ONE_SHOT) {
            activeAlarm.setId(-activeAlarm.getId());
        }
        Calendar calendar = Calendar.getInstance();
        // The snooze fires once, snooze-duration seconds from now; for example, 300 sets it five
        // minutes ahead.
        calendar.add(Calendar.SECOND,activeAlarm.getSnoozeDuraionInSec());
        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), pendingAlarmIntent);
    }

    /**
     * ALARM uses a fixed day and REPEATBLE its own period in seconds; any other type keeps its
     * start time.
     */
    private static Date calcFirstOccurence(AlarmRecord activeAlarm) {
        if (activeAlarm.getType() == AlarmRecord.Type.ALARM) {
            return addSecondsWhileInPast(activeAlarm.getStartTime(), 3600 * 24);
        } else if (activeAlarm.getType() == AlarmRecord.Type.REPEATBLE) {
            return addSecondsWhileInPast(activeAlarm.getStartTime(), activeAlarm.getRepeatPeriodInSec());
        }
        return activeAlarm.getStartTime();
    }

    /*
    * @param additionalSecond in seconds
     */
    private static Date addSecondsWhileInPast(Date date, int additionalSecond) {
        Date now = Calendar.getInstance().getTime();
        Date result = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Example with start 10:00:00, now 10:25:30 and period 600: diff is 1530 s, missedPeriods
        // is 2, and adding 3 × 600 s gives 10:30:00, with seconds and milliseconds then zeroed. A
        // future date is returned unchanged.
        if (date.compareTo(now) <= 0) {
            long diffInSec = (now.getTime() - date.getTime()) / 1000;
            int missedPeriods = (int) (diffInSec / additionalSecond);
            calendar.add(Calendar.SECOND, (missedPeriods + 1) * additionalSecond);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            result = calendar.getTime();
        }
        return result;
    }

    private static PendingIntent getPendingAlarmIntent(Context context, AlarmRecord record) {
        Intent startIntent = createAlarmIntent(context, record);
        PendingIntent pendingAlarmIntent = createPendingIntent(context, startIntent, record);

        return pendingAlarmIntent;
    }

    private static PendingIntent createPendingIntent(Context context, Intent startIntent, AlarmRecord record) {
        // The request code is the id as an int, which is negative for snoozes of repeating alarms,
        // and FLAG_UPDATE_CURRENT replaces the extras of an existing match.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, record.getId().intValue(), startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingAlarmIntent;
    }

    private static Intent createAlarmIntent(Context context, AlarmRecord record) {
        Intent startIntent = new Intent(START_ALARM_ACTION);
        // Setting the class makes the broadcast explicit, so only Receiver gets it.
        startIntent.setClass(context, Receiver.class);
        Bundle wrapper = new Bundle();
        wrapper.putSerializable(ALARM_KEY, record);
        startIntent.putExtra(ALARM_WRAPPER_KEY, wrapper);
        return startIntent;
    }

    private static long getRepeatPeriod(AlarmRecord alarm) {
        long l;
        if (alarm.getType() == AlarmRecord.Type.ALARM) {
            // One day in milliseconds is 86,400,000.
            l = 24 * 60 * 60 * 1000;
        } else {
            long multipler = 0l;
            // A unit not listed here leaves multipler at 0, which gives a period of 0.
            switch (alarm.getRepeatUnit()) {
                case MINUTE:
                    multipler = 60 * 1000;
                    break;
                case HOURLY:
                    multipler = 3600 * 1000;
                    break;
                case DAILY:
                    multipler = 24 * 3600 * 1000;
                    break;
                case WEEKLY:
                    multipler = 7 * 24 * 3600 * 1000;
                    break;
            }
            // Example: a repeat period of 2 with unit HOURLY gives 2 × 3,600,000 = 7,200,000 ms.
            l = alarm.getRepeatPeriod() * multipler;
        }
        return l;
    }

    public static class Receiver extends WakefulBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Call receiver");
            if (intent.getAction().equals(START_ALARM_ACTION)) {
                Log.d(TAG, "Start service");
                // Start the service, keeping the device awake while it is launching.
                Intent startServiceIntent = new Intent(context, StartAlarmService.class);

                // All extras are copied, including the record wrapper and any snooze number.
                startServiceIntent.putExtras(intent.getExtras());
                // startWakefulService holds a wake lock tied to this intent until
                // WakefulBroadcastReceiver.completeWakefulIntent is called with it.
                startWakefulService(context, startServiceIntent);
            } else {
                Log.d(TAG, "not start service");
            }
        }
    }

}
