/*
 * Handles the add action of a table input. It looks through every configured control for a wrapper
 * whose single child is a table selection bound to this table input. If one exists and does not
 * allow new rows, the press opens that selection through TableSelectionClick. Otherwise it builds
 * a fresh form value for the table, tied to the current datasource item when that is valid, and
 * pushes the table add form for a result.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class TableInputAddClick implements Executor {

    private final TableInput tableInput;
    private final STableInputView view;
    private final Context context;
    private final SFormValue formValue;

    public TableInputAddClick(Context context, STableInputView view, TableInput tableInput, SFormValue formValue) {
        this.context = context;
        this.view = view;
        this.tableInput = tableInput;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        Utils.hideKeyboard(context, view);
        boolean viewTableSelection = false;
        final String tableSelectionWrapperControlId = checkTableSelection();
        // A null id from checkTableSelection, meaning no bound selection, fails isNotBlank and
        // leads to the add form.
        if (StringUtils.isNotBlank(tableSelectionWrapperControlId)) {
            TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionControl(SnappiiApplication.getConfig().getControlById(tableSelectionWrapperControlId));
            // A bound selection that allows creating new rows still leads to the add form rather
            // than to the selection.
            if (!tableSelectionControl.isAllowCreateNewRows()) {
                viewTableSelection = true;
            }
        }

        if (viewTableSelection) {
            new TableSelectionClick(tableSelectionWrapperControlId, formValue).execute();
        } else {
            final SFormValue tableFormValue = new SFormValue(getControlId());
            final DatasourceItem tableFormItem;
            // A valid current item is wrapped as the parent of the new row; a missing or invalid
            // one gives an empty item instead.
            if (formValue.getDatasourceItem() != null && DatasourceItem.isItemValid(formValue.getDatasourceItem())) {
                tableFormItem = formValue.getDatasourceItem().createParentWrapper();
            } else {
                tableFormItem = DatasourceItem.createEmpty();
            }
            // The data source id always comes from the table input, whichever item was chosen.
            tableFormItem.setDataSourceId(tableInput.getDataSourceId());
            tableFormValue.setDatasourceItem(tableFormItem);

            final Bundle arguments = new Bundle();
            // The table's control id is passed as the "table_id" argument along with the new form
            // value.
            arguments.putString("table_id", getControlId());
            SnappiiApplication.getFormManager().pushFormForResult(tableFormValue, FormManager.NavigationAction.ENTER_TABLE_ADD_FORM, arguments);
        }
    }

    private String getControlId() {
        return tableInput.getControlId();
    }

    /**
     * Finds the control wrapping a table selection bound to this table input.
     */
    private String checkTableSelection() {
        String tableSelectionControlId = null;
        final String controlId = getControlId();
        final Collection<SnappiiButton> list = SnappiiApplication.getConfig().getControlMap().values();

        for (SnappiiButton button : list) {
            // Only wrappers with exactly one child that is a TableSelectionControl are considered,
            // and the scan stops at the first one whose table input id equals this control id.
            if (button != null && button.getControls() != null && button.getControls().size() == 1 && button.getControls().get(0) instanceof TableSelectionControl) {
                final TableSelectionControl control = (TableSelectionControl) button.getControls().get(0);
                if (controlId.equals(control.getTableInputId())) {
                    tableSelectionControlId = button.getControlId();
                    break;
                }
            }
        }
        return tableSelectionControlId;
    }
}
