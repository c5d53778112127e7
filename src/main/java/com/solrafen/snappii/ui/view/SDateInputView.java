/*
 * Date, time or date-and-time field built on a text view that cannot be edited and opens pickers
 * when tapped. onClick fills a Calendar from the current value, or from now, and the format
 * decides which pickers run: the date picker, the time picker, or the date picker followed by the
 * time picker. Every path ends in onPicked, which fills the SCalendarValue, refreshes the text and
 * notifies both the user input listener and the SViewListener. setValue and clear() use the same
 * showValue and SViewListener steps but do not call the user input listener.
 */
package com.solrafen.snappii.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SValue;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Date, time or date and time input. The text field is read only; a tap opens the date picker,
 * the time picker, or both one after another, by the control's format.
 */
public class SDateInputView extends SEditTextView implements View.OnClickListener, SCanBeCleared, SCanBeReseted, SView<SValue> {

    private SCalendarValue value;
    /**
     * Decides which pickers run and how the text is formatted; it is DATETIME when the control has
     * no format.
     */
    private DataType format;
    /**
     * Starts as DUMMY so wantReceive can be called before any listener is set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;

    public SDateInputView(Context context) {
        super(context);
    }

    public static SView createView(Context context, DatetimeInput input) {
        SDateInputView view = new SDateInputView(context);
        view.setControlId(input.getControlId());
        view.format = input.getFormat() != null ? input.getFormat() : DataType.DATETIME;
        if (StringUtils.isNotBlank(input.getPlaceHolder())) {
            view.setHint(input.getPlaceHolder());
        }
        Config config = SnappiiApplication.getConfig();
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleX()));
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        view.setRequired(input.isRequired());
        // Removing the input type, focus, long click and cursor keeps the keyboard and text
        // editing away, so only the click handler can change the text.
        view.setInputType(InputType.TYPE_NULL);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setLongClickable(false);
        view.setCursorVisible(false);
        view.setTypeface(StylingUtils.getTypeFaceOneOf(input.getCustomFontName()));
        view.setFrame(input.getFrame());
        // The view is its own click listener.
        view.setOnClickListener(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // A disabled field ignores taps, so the enabled flag set through setValue also locks the
        // pickers.
        if (!isEnabled()) {
            return;
        }
        final Calendar calendar = Calendar.getInstance();
        // The pickers open on the stored date when there is one, otherwise on the current time.
        if (value != null && !value.isEmpty() && value.getCalendar() != null) {
            calendar.setTime(value.getCalendar().getTime());
        }
        // TIME goes straight to the time picker and DATE stops after the date picker; any other
        // format, DATETIME included, runs the date picker and then the time picker.
        if (format == DataType.TIME) {
            showTimePicker(calendar);
        } else {
            new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker, int year, int month, int day) {
                    // Only year, month and day change here; the time fields keep what onClick
                    // filled in until the time picker overwrites them.
                    calendar.set(year, month, day);
                    if (format == DataType.DATE) {
                        onPicked(calendar);
                    } else {
                        showTimePicker(calendar);
                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    private void showTimePicker(final Calendar calendar) {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are set to zero, so picking 14:30 stores 14:30:00.000
                // rather than the seconds of the moment the dialog opened.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                onPicked(calendar);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }

    private void onPicked(Calendar calendar) {
        // The first pick with no earlier value creates one tagged with this control id and format.
        if (value == null) {
            value = SCalendarValue.createEmpty();
            value.setControlId(getControlId());
            value.setFormat(format);
        }
        value.setCalendar(calendar);
        // The stored text uses the same formatter as showValue, so the stored text matches the
        // shown text.
        value.setTextValue(DateTimeUtils.formatDateToLocalString(calendar.getTime(), format));
        value.setEmpty(false);
        value.setDefault(false);
        showValue();
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    private void showValue() {
        if (value.isEmpty() || value.getCalendar() == null) {
            setText("");
        } else {
            setText(DateTimeUtils.formatDateToLocalString(value.getCalendar().getTime(), format));
        }
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        // A value that is not an SCalendarValue is replaced by an empty calendar value that keeps
        // only its enabled flag.
        if (value instanceof SCalendarValue) {
            this.value = (SCalendarValue) value.clone(getControlId());
        } else {
            this.value = SCalendarValue.createEmpty();
            this.value.setControlId(getControlId());
            this.value.setEnabled(value.isEnabled());
        }
        // The format is always set to this view's format, whatever the incoming value carried.
        this.value.setFormat(format);
        showValue();
        // Applies the value's enabled flag to the view; the override below writes it back into the
        // value.
        setEnabled(this.value.isEnabled());
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // value is null before the first setValue, and then only the view changes.
        if (value != null) {
            value.setEnabled(enabled);
        }
    }

    @Override
    public void clear() {
        SCalendarValue empty = SCalendarValue.createEmpty();
        empty.setControlId(getControlId());
        // The cleared value stays enabled unless the current value is disabled.
        empty.setEnabled(value == null || value.isEnabled());
        setValue(empty);
    }

    @Override
    public void reset() {
        clear();
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        // Also kept here because onPicked calls the listener directly.
        super.setUserInputListener(listener);
        this.userInputListener = listener;
    }
}
