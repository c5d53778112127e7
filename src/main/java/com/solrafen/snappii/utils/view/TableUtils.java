/*
 * Recalculates formula-driven values in every row of a table input's value, in two passes:
 * default-value formulas and then value formulas. Each pass builds one formulas manager from the
 * table's controls and reuses it for every row. For each row it points the manager at that row,
 * installs a listener bound to that row, and calls recalculateAll. The listener writes each
 * recalculated text back into the same row. Calling the full variant runs the default pass first,
 * so the value pass works on rows whose defaults are already written.
 */
package com.solrafen.snappii.utils.view;

import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class TableUtils {

    /**
     * The order matters: the value pass runs on rows that already hold the defaults written by the
     * first pass.
     */
    public static void fullRecalculateTableRows(STableInputValue tableValue, TableInput tableInput) {
        defaultRecalculateTableRows(tableValue, tableInput);
        recalculateTableRows(tableValue, tableInput);
    }

    public static void defaultRecalculateTableRows(STableInputValue tableValue, TableInput tableInput) {
        DefaultValueFormulasManager detailViewDefaultFormulasManager = new DefaultValueFormulasManager(tableInput.getControls(), new SFormValue());
        detailViewDefaultFormulasManager.setEnabled(true);

        for (final SFormValue row : tableValue.getRows()) {
            detailViewDefaultFormulasManager.setFormValue(row);
            // The listener is replaced for each row because it captures that row. Keeping the
            // previous listener would write results into the earlier row.
            detailViewDefaultFormulasManager.setDefaultValueRecalculatedListener(new ControlValueFormulasManager.OnDefaultValueRecalculatedListener() {
                @Override
                public void defaultValueRecalculated(String controlId, String value) {
                    SValue newValue = row.getValueByControlId(controlId);
                    if (newValue != null) {
                        // Only a value still flagged as default, or never flagged, takes the
                        // formula's text and becomes default. A value whose flag is false keeps
                        // the text it already has.
                        if (newValue.isDefault() == null || newValue.isDefault()) {
                            newValue.setDefault(true);
                            newValue.setTextValue(value);
                            newValue.setEmpty(StringUtils.isEmpty(value));
                        }
                        // addControlValue removes the value with this id and appends it again, so
                        // the same object ends up last in the row's list.
                        row.addControlValue(newValue);
                    }
                }
            });

            detailViewDefaultFormulasManager.recalculateAll();
        }
    }

    public static void recalculateTableRows(STableInputValue tableValue, TableInput tableInput) {
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(tableInput.getControls(), new SFormValue());
        for (final SFormValue row : tableValue.getRows()) {
            formulasManager.setFormValue(row);
            formulasManager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
                @Override
                public void valueRecalculated(String controlId, String value) {
                    SValue sValue = row.getValueByControlId(controlId);
                    // A control with no value in this row gets a new value, so computed results
                    // are stored even for controls with no stored value. The new value's default
                    // flag is not set here.
                    if (sValue == null) {
                        sValue = new SValue(controlId);
                    }
                    sValue.setTextValue(value);
                    row.addControlValue(sValue);
                }
            });

            formulasManager.recalculateAll();
        }
    }

}
