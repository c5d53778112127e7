/*
 * A cell adapter that can group form-report rows by day. With grouping on, each row is wrapped in
 * a layout that holds a date divider and the base adapter's cell. The divider shows wherever the
 * calendar day of the "timestamp" value changes between neighbouring items. It reads Today,
 * Yesterday or a formatted date, measured relative to now.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCalendarValue;

import java.util.Calendar;

class FormReportAdapter extends CellViewAdapter {

    /**
     * Off by default. In that case getView just returns the base cell.
     */
    private boolean isGroupByDate = false;

    public FormReportAdapter(Context context, SAdvancedListView advancedListView, DataSourceAdapter dsAdapter) {
        super(context, advancedListView, dsAdapter);
    }

    public FormReportAdapter(Context context, SAdvancedListView advancedListView, DataSourceAdapter dsAdapter, boolean isGroupByDate) {
        this(context, advancedListView, dsAdapter);
        setGroupByDate(isGroupByDate);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (!isGroupByDate) {
            view = super.getView(position, convertView, parent);
        } else {
            LinearLayout layout;
            if (convertView != null) {
                layout = (LinearLayout) convertView;
                view = layout;
                // A recycled wrapper still holds the previous content cell under this id. That
                // cell is handed to the base adapter as its convert view to reuse.
                View contentViewToConvert = convertView.findViewById(R.id.form_report_list_item_content);
                View newContentView = super.getView(position, contentViewToConvert, parent);
                newContentView.setId(R.id.form_report_list_item_content);
            } else {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                layout = (LinearLayout) inflater.inflate(R.layout.form_report_list_item, null);
                view = layout;
                // The placeholder in the layout is replaced by the base cell at the same index, so
                // the divider keeps its place relative to the content.
                View stub = layout.findViewById(R.id.form_report_list_item_content);
                int contentViewIndex = layout.indexOfChild(stub);
                layout.removeView(stub);
                View newContentView = super.getView(position, null, parent);
                // The id lets a later reuse of this wrapper find the content cell again.
                newContentView.setId(R.id.form_report_list_item_content);
                layout.addView(newContentView, contentViewIndex);
            }

            TextView divider = (TextView) layout.findViewById(R.id.form_report_list_item_divider);
            // Text size is set only on freshly inflated wrappers, because recycled ones keep it.
            // The size is 80% of the configured initial text size scaled by scaleY, for example 20
            // * 0.8 * 1.5 = 24 px.
            if (convertView == null) {
                Config config = SnappiiApplication.getConfig();
                divider.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((config.getInitTextSize() * 0.8) * config.getScaleY()));
            }
            if (needDivider(position)) {
                divider.setVisibility(View.VISIBLE);
                DatasourceItem currentItem = getDsAdapter().getItem(position);
                SCalendarValue currentItemTimestamp = (SCalendarValue)currentItem.getValues().get("timestamp");
                Calendar currentDate = Calendar.getInstance();
                String dividerText;
                // The difference runs from the item's day to today, so 0 means today and 1 means
                // yesterday. Anything else, including a future date, gets a formatted date.
                switch (getDifferenceInDays(currentItemTimestamp.getCalendar(), currentDate)) {
                    case 0:
                        dividerText = Utils.getLocalString("today", "Today");
                        break;
                    case 1:
                        dividerText = Utils.getLocalString("yesterday", "Yesterday");
                        break;
                    default:
                        dividerText = DateTimeUtils.formatDateToLocalString(currentItemTimestamp.getCalendar().getTime(), DataType.DATE);
                        break;
                }
                divider.setText(dividerText);
            } else {
                divider.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * The first row always starts a group. Any other row starts one when its day differs from the
     * previous row's day.
     */
    private boolean needDivider(int position) {
        boolean result = true;
        if (position != 0) {
            DatasourceItem currentItem = getDsAdapter().getItem(position);
            DatasourceItem previousItem = getDsAdapter().getItem(position - 1);
            SCalendarValue currentItemTimestamp = (SCalendarValue)currentItem.getValues().get("timestamp");
            SCalendarValue previousItemTimestamp = (SCalendarValue)previousItem.getValues().get("timestamp");
            result = getDifferenceInDays(previousItemTimestamp.getCalendar(), currentItemTimestamp.getCalendar()) != 0;
        }
        return result;
    }

    /**
     * Counts each year by its actual length plus the day-of-year difference. For example, Dec 31 of a
     * non-leap year (day 365) to Jan 1 gives 365 + (1 − 365) = 1.
     */
    private int getDifferenceInDays(Calendar start, Calendar end) {
        int result = 0;

        int years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
        // Working on a clone leaves the caller's start calendar untouched.
        Calendar year = (Calendar) start.clone();
        // Moving to day 1 keeps each year set below from carrying a day number that year may not
        // have, such as day 366.
        year.set(Calendar.DAY_OF_YEAR, 1);
        // Whole years are counted from the earlier year upward and signed by direction. For
        // example, start Jan 1 2021 and end Dec 31 2020 add -366 for 2020, and then 366 - 1 = 365,
        // giving -1.
        int firstYear = Math.min(start.get(Calendar.YEAR), end.get(Calendar.YEAR));
        for (int i = 0; i < Math.abs(years); i++) {
            year.set(Calendar.YEAR, firstYear + i);
            result += Integer.signum(years) * year.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        // For dates in the same year only this day-of-year difference remains, so day 40 to day 45
        // gives 5.
        result += end.get(Calendar.DAY_OF_YEAR) - start.get(Calendar.DAY_OF_YEAR);

        return result;
    }

    public boolean isGroupByDate() {
        return isGroupByDate;
    }

    public void setGroupByDate(boolean isGroupByDate) {
        this.isGroupByDate = isGroupByDate;
    }
}
