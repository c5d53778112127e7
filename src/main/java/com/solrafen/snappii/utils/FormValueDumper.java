/*
 * Logs, at verbose level, every control on a form's pages together with the value the form value
 * holds for it, one line per control.
 */
package com.solrafen.snappii.utils;

import android.util.Log;

import com.google.common.collect.Iterables;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormValueDumper {
    /**
     * Throws even when called through reflection, so the class stays a static-only holder.
     */
    private FormValueDumper() {
        throw new UnsupportedOperationException("No instances");
    }

    public static void dump(SFormValue formValue) {
        StringBuilder dump = new StringBuilder();

        String formId = formValue.getControlId();
        Config config = SnappiiApplication.getConfig();
        SnappiiButton form = config.getControlById(formId);
        List<List<SnappiiButton>> pages = form.getPages();
        // Iterables.concat walks the pages as one sequence, keeping page order and control order.
        for (SnappiiButton control : Iterables.concat(pages)) {
            String controlId = control.getControlId();
            String controlName = controlId;

            SValue valueByControlId = formValue.getValueByControlId(controlId);
            String valueString;
            if (valueByControlId != null) {
                valueString = valueByControlId.getTextValue();
            } else {
                valueString = "<null>";
            }

            // The name, or else the title, is used as the label only when a value exists. Controls
            // without a value keep their control id as the label and show "<null>".
            if (valueByControlId != null) {
                if (StringUtils.isNotEmpty(control.getName())) {
                    controlName = control.getName();
                } else if (StringUtils.isNotEmpty(control.getTitle())) {
                    controlName = control.getTitle();
                }
            }

            // Each line reads as the control type config, then "- ", the label, ": " and the
            // value.
            dump.append(control.getControlTypeConfig())
                .append("- ").append(controlName).append(": ").append(valueString)
                .append("\n");
        }

        Log.v(FormValueDumper.class.getSimpleName(), "FormValue dump:\n" + dump.toString());
    }
}
