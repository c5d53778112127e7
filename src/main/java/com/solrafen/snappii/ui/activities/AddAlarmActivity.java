/*
 * Builds its whole form in code and edits one AlarmRecord, loaded from saved state first, then the
 * launching intent, else created with defaults. showAlarm copies the record into the views and
 * readAlarm copies the views back; save and onSaveInstanceState both call readAlarm before they
 * use the record. startTime holds the chosen start with seconds and milliseconds zeroed, and the
 * date and time pickers change it in place. Spinner positions are read as ordinals of
 * AlarmRecord.Type and AlarmRecord.RepeatUnit, so the spinner labels must stay in the order of
 * those enums.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a reminder, or edits the one passed in the "alarm" extra. Save returns the record in
 * the "alarm" extra with RESULT_OK; the reminders list stores and schedules it.
 */
public class AddAlarmActivity extends Activity {
    /**
     * Lets onActivityResult tell the ringtone picker's answer apart from any other result.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;

    /**
     * The single record edited by the screen; changes made in the views reach it only through
     * readAlarm.
     */
    private AlarmRecord alarm;
    /**
     * Working start time; it is written into the record only by readAlarm.
     */
    private Calendar startTime;

    private EditText nameText;
    private EditText descriptionText;
    private Spinner typeSpinner;
    private Button dateButton;
    private Button timeButton;
    private LinearLayout repeatLayout;
    private EditText repeatPeriodText;
    private Spinner repeatUnitSpinner;
    private LinearLayout daysLayout;
    /**
     * Box i stands for day i of DateTimeUtils.dayShortNames, and the record's active days store
     * these indexes.
     */
    private List<CheckBox> dayCheckBoxes = new ArrayList<>();
    private EditText snoozeText;
    private CheckBox vibrateCheckBox;
    private Button ringtoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent extra, so a recreated screen keeps edits that were
        // never saved.
        if (savedInstanceState != null && savedInstanceState.getSerializable("alarm") != null) {
            alarm = (AlarmRecord) savedInstanceState.getSerializable("alarm");
        } else if (getIntent().getSerializableExtra("alarm") != null) {
            alarm = (AlarmRecord) getIntent().getSerializableExtra("alarm");
        } else {
            alarm = new AlarmRecord();
            alarm.setAppName(SnappiiApplication.getConfig().getAppName());
            // A new reminder gets the default alarm sound, a snooze of 5 * 60 = 300 seconds and a
            // repeat period of 1.
            alarm.setRingtoneUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
            alarm.setSnoozeDuraionInSec(5 * 60);
            alarm.setRepeatPeriod(1);
        }
        startTime = Calendar.getInstance();
        if (alarm.getStartTime() != null) {
            startTime.setTime(alarm.getStartTime());
        } else {
            // A new reminder starts at the next full hour: at 14:37 adding one hour gives 15:37
            // and the minute set to 0 gives 15:00; at 23:37 the add moves to the next day, 00:00.
            startTime.add(Calendar.HOUR_OF_DAY, 1);
            startTime.set(Calendar.MINUTE, 0);
        }
        // Seconds and milliseconds are cleared for loaded start times too, since the pickers only
        // set hours and minutes.
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        setTitle(Utils.getLocalString("reminderTitle", "Reminder"));
        // The layout has to exist first because showAlarm writes into the views createLayout
        // assigns.
        setContentView(createLayout());
        showAlarm();
    }

    private View createLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, e.g. a density of 2.0 gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        nameText = addEditText(layout, Utils.getLocalString("reminderName", "Name"), InputType.TYPE_CLASS_TEXT);
        descriptionText = addEditText(layout, Utils.getLocalString("reminderText", "Text"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        addLabel(layout, Utils.getLocalString("reminderType", "Repeat"));
        typeSpinner = addSpinner(layout, new String[]{Utils.getLocalString("reminderOnce", "Once"),
                Utils.getLocalString("reminderDaily", "Every day"), Utils.getLocalString("reminderRepeating", "Every period")});
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the type only shows or hides the repeat and day sections; the record
                // takes the new type in readAlarm.
                updateTypeViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        addLabel(layout, Utils.getLocalString("reminderStart", "Start"));
        dateButton = new Button(this);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(AddAlarmActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Calendar.set keeps the hour and minute; the month is zero-based, as
                        // DatePickerDialog gives it and Calendar expects it.
                        startTime.set(year, monthOfYear, dayOfMonth);
                        updateTimeViews();
                    }
                }, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        layout.addView(dateButton);
        timeButton = new Button(this);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(AddAlarmActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        startTime.set(Calendar.MINUTE, minute);
                        updateTimeViews();
                    }
                }, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), false).show();
            }
        });
        layout.addView(timeButton);

        repeatLayout = new LinearLayout(this);
        repeatLayout.setOrientation(LinearLayout.VERTICAL);
        repeatPeriodText = addEditText(repeatLayout, Utils.getLocalString("reminderRepeatEvery", "Repeat every"), InputType.TYPE_CLASS_NUMBER);
        repeatUnitSpinner = addSpinner(repeatLayout, new String[]{Utils.getLocalString("reminderMinutes", "Minutes"),
                Utils.getLocalString("reminderHours", "Hours"), Utils.getLocalString("reminderDays", "Days"),
                Utils.getLocalString("reminderWeeks", "Weeks")});
        layout.addView(repeatLayout);

        daysLayout = new LinearLayout(this);
        daysLayout.setOrientation(LinearLayout.VERTICAL);
        addLabel(daysLayout, Utils.getLocalString("reminderDaysOfWeek", "Days"));
        for (String dayName : DateTimeUtils.dayShortNames) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(dayName);
            daysLayout.addView(checkBox);
            dayCheckBoxes.add(checkBox);
        }
        layout.addView(daysLayout);

        snoozeText = addEditText(layout, Utils.getLocalString("reminderSnooze", "Snooze, minutes"), InputType.TYPE_CLASS_NUMBER);
        vibrateCheckBox = new CheckBox(this);
        vibrateCheckBox.setText(Utils.getLocalString("reminderVibrate", "Vibrate"));
        layout.addView(vibrateCheckBox);
        ringtoneButton = new Button(this);
        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // The picker lists alarm and ringtone sounds and preselects the record's current
                // sound when it has one.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_RINGTONE);
                if (alarm.getRingtoneUri() != null) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(alarm.getRingtoneUri()));
                }
                startActivityForResult(intent, RINGTONE_REQUEST_CODE);
            }
        });
        layout.addView(ringtoneButton);

        LinearLayout buttons = new LinearLayout(this);
        Button cancelButton = new Button(this);
        cancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Zero width with weight 1 for both buttons splits the row into two equal halves.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button saveButton = new Button(this);
        saveButton.setText(Utils.getLocalString("saveButton", "Save"));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        buttons.addView(saveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        return scrollView;
    }

    private void addLabel(LinearLayout layout, String text) {
        TextView label = new TextView(this);
        label.setText(text);
        layout.addView(label);
    }

    private EditText addEditText(LinearLayout layout, String label, int inputType) {
        addLabel(layout, label);
        EditText editText = new EditText(this);
        editText.setInputType(inputType);
        layout.addView(editText);
        return editText;
    }

    private Spinner addSpinner(LinearLayout layout, String[] items) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        layout.addView(spinner);
        return spinner;
    }

    private void showAlarm() {
        nameText.setText(alarm.getName());
        descriptionText.setText(alarm.getDescription());
        // Selects by ordinal, which works only while the spinner labels follow the enum order.
        typeSpinner.setSelection(alarm.getType().ordinal());
        repeatPeriodText.setText(String.valueOf(alarm.getRepeatPeriod()));
        repeatUnitSpinner.setSelection(alarm.getRepeatUnit().ordinal());
        for (Integer day : alarm.getActiveDays()) {
            // Each stored day must be an index below the number of day names, since it picks a box
            // from the list.
            dayCheckBoxes.get(day).setChecked(true);
        }
        // Stored seconds are shown in whole minutes by integer division, e.g. 300 shows 5 and 90
        // shows 1.
        snoozeText.setText(String.valueOf(alarm.getSnoozeDuraionInSec() / 60));
        vibrateCheckBox.setChecked(alarm.isVibrate());
        updateTimeViews();
        updateTypeViews();
        updateRingtoneView();
    }

    private void updateTimeViews() {
        dateButton.setText(DateTimeUtils.formatDateToLocalString(startTime.getTime(), DataType.DATE));
        timeButton.setText(DateTimeUtils.formatDateToLocalString(startTime.getTime(), DataType.TIME));
    }

    private void updateTypeViews() {
        AlarmRecord.Type type = AlarmRecord.Type.values()[typeSpinner.getSelectedItemPosition()];
        // Only REPEATBLE shows the period and unit, only ALARM shows the day boxes, and any other
        // type hides both.
        repeatLayout.setVisibility(type == AlarmRecord.Type.REPEATBLE ? View.VISIBLE : View.GONE);
        daysLayout.setVisibility(type == AlarmRecord.Type.ALARM ? View.VISIBLE : View.GONE);
    }

    private void updateRingtoneView() {
        String title = Utils.getLocalString("reminderRingtone", "Ringtone");
        if (alarm.getRingtoneUri() != null) {
            android.media.Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(alarm.getRingtoneUri()));
            // getRingtone can return null, in which case the button shows only the plain label.
            if (ringtone != null) {
                title += ": " + ringtone.getTitle(this);
            }
        }
        ringtoneButton.setText(title);
    }

    private void readAlarm() {
        alarm.setName(nameText.getText().toString());
        alarm.setDescription(descriptionText.getText().toString());
        alarm.setType(AlarmRecord.Type.values()[typeSpinner.getSelectedItemPosition()]);
        alarm.setStartTime(startTime.getTime());
        // Empty or non-numeric text is stored as 0, which save rejects for the repeating type.
        alarm.setRepeatPeriod(parseInt(repeatPeriodText.getText().toString()));
        alarm.setRepeatUnit(AlarmRecord.RepeatUnit.values()[repeatUnitSpinner.getSelectedItemPosition()]);
        List<Integer> days = new ArrayList<>();
        for (int i = 0; i < dayCheckBoxes.size(); i++) {
            if (dayCheckBoxes.get(i).isChecked()) {
                days.add(i);
            }
        }
        alarm.setActiveDays(days);
        // Minutes become seconds, e.g. "10" is stored as 600; empty text stores 0.
        alarm.setSnoozeDuraionInSec(parseInt(snoozeText.getText().toString()) * 60);
        alarm.setVibrate(vibrateCheckBox.isChecked());
    }

    private void save() {
        readAlarm();
        // readAlarm has already run, so the record holds the typed values even when the save is
        // refused.
        if (StringUtils.isBlank(alarm.getName())) {
            Toast.makeText(this, Utils.getLocalString("reminderNameNeeded", "Please enter a name"), Toast.LENGTH_LONG).show();
            return;
        }
        // The period is checked only for REPEATBLE; other types may keep a period of 0.
        if (alarm.getType() == AlarmRecord.Type.REPEATBLE && alarm.getRepeatPeriod() <= 0) {
            Toast.makeText(this, Utils.getLocalString("reminderPeriodNeeded", "Please enter a repeat period"), Toast.LENGTH_LONG).show();
            return;
        }
        // Saving always marks the reminder active, also when an edited one is saved again.
        alarm.setActive(true);
        // Stored here so that a new alarm has its id: the list cancels, replaces and schedules it by id.
        AlarmHelper helper = new AlarmHelper(this);
        try {
            helper.add(alarm);
        } catch (SQLException e) {
            // On a database error the screen stays open and returns nothing; finally closes the
            // helper on both paths.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        } finally {
            helper.close();
        }
        Intent result = new Intent();
        result.putExtra("alarm", alarm);
        setResult(RESULT_OK, result);
        finish();
    }

    private static int parseInt(String text) {
        try {
            // Trims first, so " 15 " gives 15; any text that fails to parse, including a number
            // too large for int, gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker answer is used; a cancelled picker keeps the previous sound.
        if (requestCode == RINGTONE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The picker gives a null uri when the silent choice is picked; the previous sound is
            // then kept.
            if (uri != null) {
                alarm.setRingtoneUri(uri.toString());
                updateRingtoneView();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the views into the record before it is saved, so onCreate restores the unsaved
        // edits.
        readAlarm();
        outState.putSerializable("alarm", alarm);
    }
}
