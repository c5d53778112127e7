/*
 * Full-screen alarm screen that plays an alarm's ringtone and optional vibration, shows its name,
 * description and app, and ends in a snooze, a stop or a timeout. The AlarmRecord arrives
 * serialized in the "alarm" intent extra and the snooze count in "snooze-number". Sound starts in
 * onStart and stops in onStop, while a main-looper Handler runs timeIsUp after 30 seconds unless a
 * button removes it first. Window flags set while attached let the screen turn on and show above
 * the lock screen.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.service.alarms.SnappiiAlarmManager;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.NotificationBuilder;

import java.sql.SQLException;
import java.util.Calendar;

public class AlarmActivity extends Activity {

    private static final String TAG = AlarmActivity.class.getSimpleName();
    private TextView reminderName;
    private TextView reminderText;
    private Vibrator vibrator;
    private Ringtone ringtone;
    /**
     * Its id doubles as the notification id, so the cancel calls in both buttons match the
     * missed-reminder notification posted in timeIsUp.
     */
    AlarmRecord activeAlarm;
    private TextView appName;
    private TextView currentDate;
    private TextView currentTime;
    private Button snoozeButton;
    private Button stopButton;

    private boolean isVibrate = false;
    /**
     * Multiplied by 1000 in startAlarm because postDelayed takes milliseconds, so 30 becomes
     * 30000.
     */
    private static final int MAX_ALARM_TIME_IN_SEC = 30;
    PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminder_activity_layout);

        // The launching intent must carry extras holding an "alarm" record; everything after this
        // reads activeAlarm without a null check.
        activeAlarm = (AlarmRecord) getIntent().getExtras().getSerializable("alarm");

        reminderName = (TextView) findViewById(R.id.reminder_name);
        reminderText = (TextView) findViewById(R.id.reminder_text);
        appName = (TextView) findViewById(R.id.app_name);
        currentDate = (TextView) findViewById(R.id.cur_date);
        currentTime = (TextView) findViewById(R.id.cur_time);
        currentDate.setText(DateTimeUtils.formatDateToLocalString(Calendar.getInstance().getTime(), DataType.DATE));
        currentTime.setText(DateTimeUtils.formatDateToLocalString(Calendar.getInstance().getTime(), DataType.TIME));

        appName.setText(activeAlarm.getAppName());

        reminderName.setText(activeAlarm.getName());
        reminderText.setText(activeAlarm.getDescription());
        isVibrate = activeAlarm.isVibrate();

        snoozeButton = (Button) findViewById(R.id.button_snooze);
        stopButton = (Button) findViewById(R.id.button_stop);
        snoozeButton.setOnClickListener(new SnoozeClickListener());
        stopButton.setOnClickListener(new StopClickListener());

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // RingtoneManager.getRingtone can return null for a bad URI, which startRingtone and
        // stopRingtone tolerate.
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(activeAlarm.getRingtoneUri()));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set here rather than in onCreate so they apply to the attached window; they are cleared
        // again on detach.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, restarting sound and rescheduling the timeout.
        startAlarm();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops sound only; the timeout stays posted, so the alarm can still time out while
        // hidden.
        stopAlarm();
    }

    private void startAlarm() {
        startRingtone();
        if (isVibrate) startVibrate();
        // Removing first keeps a second onStart from stacking two timeouts.
        uiHandler.removeCallbacks(timeIsUpRunnable);
        uiHandler.postDelayed(timeIsUpRunnable, MAX_ALARM_TIME_IN_SEC * 1000);
    }

    private void stopAlarm() {
        stopRingtone();
        if (isVibrate) stopVibrate();
    }

    private void startVibrate() {
        if (vibrator != null) {
            // Android reads this as alternating off and on durations in milliseconds, starting
            // with a zero delay; repeat index 0 loops the whole pattern until cancel is called.
            long[] pattern = {0, 100, 100, 100, 100, 100, 100, 100, 300, 100, 100, 100, 100, 300, 300, 100, 100, 300, 100, 300, 100, 300, 300};
            vibrator.vibrate(pattern, 0);
        }
    }

    private void stopVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void startRingtone() {
        if (ringtone != null) ringtone.play();
    }

    private void stopRingtone() {
        if (ringtone != null) ringtone.stop();
    }

    /**
     * Bound to the main looper, so timeIsUp runs on the UI thread and can call finish directly.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeIsUpRunnable = new Runnable() {
        @Override
        public void run() {
            timeIsUp();
        }
    };

    /**
     * For ALARM types the timeout snoozes automatically up to three times: a count of 2 from the
     * intent becomes 3 and is rescheduled, while a count of 3 posts a missed-reminder notification
     * instead. ONE_SHOT and REPEATBLE alarms notify at once, and any other type just finishes.
     */
    private void timeIsUp() {

        boolean needNotification = false;
        switch (activeAlarm.getType()) {
            case ALARM:
                int snoozeCount = getIntent().getIntExtra("snooze-number", 0);
                if (snoozeCount < 3) {
                    snoozeCount++;
                    SnappiiAlarmManager.snoozeAlarm(this, activeAlarm, snoozeCount);
                } else {
                    needNotification = true;
                }
                break;
            case ONE_SHOT:
            case REPEATBLE:
                needNotification = true;
                break;
        }

        if (needNotification) {
            String notificationTitle = DateTimeUtils.formatDateToLocalString(Calendar.getInstance().getTime(), DataType.DATETIME) + " " + activeAlarm.getName();
            Notification notification = NotificationBuilder.build(this, R.drawable.app_logo, notificationTitle, "Missed reminder", activeAlarm.getDescription(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), System.currentTimeMillis(), null, true);
            // The Long id is narrowed to int because notify takes an int id.
            notificationManager.notify(activeAlarm.getId().intValue(), notification);
        }

        finish();
    }

    /**
     * Passes the snooze count unchanged, unlike the timeout path which increments it, so manual
     * snoozes leave the three automatic snoozes untouched.
     */
    private class SnoozeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            uiHandler.removeCallbacks(timeIsUpRunnable);
            notificationManager.cancel(activeAlarm.getId().intValue());
            stopAlarm();
            int snoozeCount = getIntent().getIntExtra("snooze-number", 0);
            SnappiiAlarmManager.snoozeAlarm(AlarmActivity.this, activeAlarm, snoozeCount);
            finish();
        }
    }

    private class StopClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            uiHandler.removeCallbacks(timeIsUpRunnable);
            notificationManager.cancel(activeAlarm.getId().intValue());
            // Only ONE_SHOT alarms are marked inactive, saved and updated in the alarm manager; an
            // SQL failure is printed and the helper is always closed.
            if (activeAlarm.getType() == AlarmRecord.Type.ONE_SHOT) {
                activeAlarm.setActive(false);
                AlarmHelper alarmHelper = new AlarmHelper(AlarmActivity.this);
                try {
                    alarmHelper.updateAlarm(activeAlarm);
                    SnappiiAlarmManager.updateAlarm(AlarmActivity.this, activeAlarm);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    alarmHelper.close();
                }
            }
            stopAlarm();
            AlarmActivity.this.finish();
        }
    }

}
