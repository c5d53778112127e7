/*
 * Opens a table selection form for a given control, prefilled with the rows already checked in the
 * bound table input. The new form value is tied to the current datasource item when that is valid.
 * Unless the selection uses data mapping input, checked rows are copied from the table input value
 * into a selection value before the form is pushed for a result. Nothing happens when no form
 * value was given.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;

import java.util.List;

public class TableSelectionClick implements Executor {
    private static final String TAG = TableSelectionClick.class.getSimpleName();

    private String controlId;
    private SFormValue formValue;

    public TableSelectionClick(String controlId, SFormValue formValue) {
        this.controlId = controlId;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        final SFormValue value = new SFormValue(controlId);
        if (formValue != null) {
            final DatasourceItem datasourceItem = formValue.getDatasourceItem() != null && DatasourceItem.isItemValid(formValue.getDatasourceItem()) ? formValue.getDatasourceItem().createParentWrapper() : DatasourceItem.createEmpty();
            value.setDatasourceItem(datasourceItem);

            try {
                final SnappiiButton button = SnappiiApplication.getConfig().getControlById(controlId);
                // A control that is not a table selection control pushes no form.
                if (TableSelectionControl.isTableSelectionControl(button)) {
                    final TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionControl(button);
                    if (tableSelectionControl.getInputMode() != TableSelectionControl.InputMode.DATA_MAPPING) {
                        final STableInputValue tableValue = (STableInputValue) formValue.getValueByControlId(tableSelectionControl.getTableInputId(), true);
                        if (tableValue != null) {
                            // The hash code list is index-aligned with the rows, and a null entry
                            // marks an unchecked row: codes [a, null, b] add rows 0 and 2 with
                            // codes a and b.
                            final List<Integer> checkedHashCodes = tableValue.getTableSelectionHashCodes();
                            final List<SFormValue> rows = tableValue.getRows();
                            final STableSelectionValue tableSelectionValue = new STableSelectionValue(tableSelectionControl.getControlId());
                            for (int i = 0; i < checkedHashCodes.size(); i++) {
                                if (checkedHashCodes.get(i) != null)
                                    tableSelectionValue.add(rows.get(i), checkedHashCodes.get(i));
                            }
                            value.addControlValue(tableSelectionValue);
                        }
                    }
                    // Pushed in every input mode, including data mapping, where no selection value
                    // is added.
                    SnappiiApplication.getFormManager().pushFormForResult(value, FormManager.NavigationAction.ENTER_TABLE_SELECTION);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
