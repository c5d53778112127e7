/*
 * On each click, builds a dialog from the control's data source. Each field that is searchable and
 * not hidden gets a name label, a condition spinner and a value box, prefilled from the control's
 * current advanced where items. The lists fields, conditionSpinners and valueFields share indexes,
 * and the Search handler reads them back by index to build new items. Search and Clear both go
 * through applySearch, which stores the items on the control and then refreshes; Cancel changes
 * nothing.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the advanced search dialog of a list or map: one condition and value per searchable field
 * of its data source (a distance from the device for a location field). Search stores the filled
 * rows as the control's advanced where items (joined with AND) and refreshes the view; Clear
 * removes them.
 */
public class AdvancedSearchClickListener implements View.OnClickListener {

    /**
     * Spinner positions index straight into this array, and the titles are built from it in the
     * same order, so a position maps back to its condition.
     */
    private static final AdvancedSearchCondition[] CONDITIONS = {
            AdvancedSearchCondition.CONTAINS, AdvancedSearchCondition.EQUALS, AdvancedSearchCondition.NOT_EQUALS,
            AdvancedSearchCondition.DOES_NOT_CONTAIN, AdvancedSearchCondition.GREATER, AdvancedSearchCondition.LESS};
    /**
     * A location field is searched by distance from the device, in the unit chosen in settings.
     */
    private static final AdvancedSearchCondition[] LOCATION_CONDITIONS = {
            AdvancedSearchCondition.WITHIN_X_MILES, AdvancedSearchCondition.BEYOND_X_MILES};

    /**
     * Holds the current where items and the data source id; it is read when the dialog opens and
     * written when Search or Clear is pressed.
     */
    private final AdvancedControl advancedControl;
    private final Refreshable refreshable;

    public AdvancedSearchClickListener(AdvancedControl advancedControl, Refreshable refreshable) {
        this.advancedControl = advancedControl;
        this.refreshable = refreshable;
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        // If the data source is missing, no dialog is shown.
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(advancedControl.getDataSourceId());
        if (dataSource == null) {
            return;
        }
        final List<DataField> fields = new ArrayList<>();
        for (DataField field : dataSource.getFields()) {
            if (field.isSearchable() && !field.isHidden()) {
                fields.add(field);
            }
        }
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // 8 dp in pixels; for example, density 3.0 gives 24 px.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        rows.setPadding(padding, padding, padding, padding);
        final List<Spinner> conditionSpinners = new ArrayList<>();
        final List<EditText> valueFields = new ArrayList<>();
        for (DataField field : fields) {
            TextView name = new TextView(context);
            name.setText(field.getName());
            rows.addView(name);

            // The same array is looked up again in the Search handler to turn the spinner position
            // back into a condition.
            AdvancedSearchCondition[] conditions = getConditions(field);
            String[] conditionTitles = new String[conditions.length];
            for (int i = 0; i < conditions.length; i++) {
                conditionTitles[i] = getConditionTitle(conditions[i]);
            }
            Spinner conditionSpinner = new Spinner(context);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, conditionTitles);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            conditionSpinner.setAdapter(adapter);
            rows.addView(conditionSpinner);

            EditText valueField = new EditText(context);
            valueField.setSingleLine(true);
            rows.addView(valueField);

            // Only the first stored item for a field is used. If its condition is not in this
            // field's list, the spinner stays at its first entry.
            WhereItem current = findCurrentItem(field);
            if (current != null) {
                for (int i = 0; i < conditions.length; i++) {
                    if (conditions[i] == current.getCondition()) {
                        conditionSpinner.setSelection(i);
                    }
                }
                // A location row shows only the stored distance, because that is the only part the
                // user types.
                valueField.setText(isLocation(field) ? current.getQueryVarValue(WhereItem.DISTANCE) : current.getQuerySingleVarValue());
            }
            // These are added in the same order as fields, which keeps index i aligned across all
            // three lists.
            conditionSpinners.add(conditionSpinner);
            valueFields.add(valueField);
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(rows);

        new AlertDialog.Builder(context)
                .setTitle(Utils.getLocalString("advSearchButton", "Advanced search"))
                .setView(scrollView)
                .setPositiveButton(Utils.getLocalString("searchButton", "Search"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<WhereItem> items = new ArrayList<>();
                        for (int i = 0; i < fields.size(); i++) {
                            // The value is trimmed. An empty value leaves the field out of the
                            // search, whatever condition is selected.
                            String value = valueFields.get(i).getText().toString().trim();
                            if (StringUtils.isNotEmpty(value)) {
                                DataField field = fields.get(i);
                                // Example: position 2 in a normal field maps to NOT_EQUALS, and
                                // position 1 in a location field maps to BEYOND_X_MILES.
                                AdvancedSearchCondition condition = getConditions(field)[conditionSpinners.get(i).getSelectedItemPosition()];
                                WhereItem item = new WhereItem(field, condition, value, WhereItem.COMPARATOR_AND);
                                if (isLocation(field)) {
                                    Location location = SnappiiApplication.getInstance().getLocation();
                                    // With no known device position, only this location row is
                                    // dropped; the other filled rows still apply.
                                    if (location == null) {
                                        continue;
                                    }
                                    // The item holds the typed distance, the device position as
                                    // "latitude,longitude" (for example "51.5,-0.12") and the
                                    // distance unit from preferences.
                                    item.setQueryVarValue(WhereItem.DISTANCE, value);
                                    item.setQueryVarValue(WhereItem.LOCATION, location.getLatitude() + "," + location.getLongitude());
                                    item.setQueryVarValue(WhereItem.DISTANCE_UNIT, PreferencesDelegate.getInstance().getDistanceUnit());
                                }
                                items.add(item);
                            }
                        }
                        // If no rows are filled, the search is cleared, the same as Clear, instead
                        // of storing an empty list.
                        applySearch(items.isEmpty() ? null : items);
                    }
                })
                .setNeutralButton(Utils.getLocalString("clearButton", "Clear"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applySearch(null);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    /**
     * The items are stored before the refresh, so the refresh runs after the control holds the new
     * filter.
     */
    private void applySearch(List<WhereItem> items) {
        advancedControl.setAdvancedSearchWhereItems(items);
        refreshable.refresh();
    }

    /**
     * Matches by field id, skips items that have no field and returns the first match, or null.
     */
    private WhereItem findCurrentItem(DataField field) {
        List<WhereItem> items = advancedControl.getAdvancedSearchWhereItems();
        if (items != null) {
            for (WhereItem item : items) {
                if (item.getField() != null && field.getId().equals(item.getField().getId())) {
                    return item;
                }
            }
        }
        return null;
    }

    private static boolean isLocation(DataField field) {
        // The constant comes first, so a null field type counts as not a location.
        return "location".equals(field.getFieldType());
    }

    private static AdvancedSearchCondition[] getConditions(DataField field) {
        return isLocation(field) ? LOCATION_CONDITIONS : CONDITIONS;
    }

    /**
     * Any condition without its own case, including CONTAINS, gets the default title.
     */
    private static String getConditionTitle(AdvancedSearchCondition condition) {
        switch (condition) {
            case EQUALS:
                return Utils.getLocalString("searchConditionEquals", "Equals");
            case NOT_EQUALS:
                return Utils.getLocalString("searchConditionNotEquals", "Not equals");
            case DOES_NOT_CONTAIN:
                return Utils.getLocalString("searchConditionDoesNotContain", "Does not contain");
            case GREATER:
                return Utils.getLocalString("searchConditionGreater", "Greater than");
            case LESS:
                return Utils.getLocalString("searchConditionLess", "Less than");
            case WITHIN_X_MILES:
                return Utils.getLocalString("searchConditionWithin", "Within distance");
            case BEYOND_X_MILES:
                return Utils.getLocalString("searchConditionBeyond", "Beyond distance");
            default:
                return Utils.getLocalString("searchConditionContains", "Contains");
        }
    }
}
