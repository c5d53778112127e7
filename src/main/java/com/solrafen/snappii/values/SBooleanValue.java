/*
 * Holds a boolean control's answer as text and reads it through the configured control's yes and
 * no strings. asBoolean treats "true" in any letter case, or the control's yes string, as true.
 * Marking the value empty never stores an empty flag. It stores the control's no string instead,
 * so an empty boolean reads as false.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.BooleanInput;

import org.apache.commons.lang3.StringUtils;

public class SBooleanValue extends SValue {

    public SBooleanValue() {
    }

    public SBooleanValue(String newControlId) {
        super(newControlId);
    }

    public boolean asBoolean() {
        boolean result;

        BooleanInput control = (BooleanInput) SnappiiApplication.getConfig().getControlById(getControlId());
        String currentTextValue = getTextValue();

        // getTextValue must not return null here, because compareToIgnoreCase is called on it
        // before the blank check. The check ignores letter case, so "TRUE" and "True" both match.
        boolean isTextValueTrue = currentTextValue.compareToIgnoreCase("true") == 0;

        // With a control whose yes string is "Y", the text "Y" gives true and "y" gives false,
        // because equals is case-sensitive. Without a control, only some case form of "true" gives
        // true.
        if (control != null) {
            result = StringUtils.isNotBlank(currentTextValue) &&
                    (isTextValueTrue || (control.getYesValue() != null && control.getYesValue().equals(getTextValue())));
        } else {
            result = StringUtils.isNotBlank(currentTextValue) && isTextValueTrue;
        }

        return result;
    }

    public static SBooleanValue createEmpty() {
        SBooleanValue val = new SBooleanValue();
        val.setEmpty(true);
        return val;
    }

    @Override
    public void setEmpty(boolean empty) {
        // The stored empty flag is always false. An empty request instead sets the text to the
        // control's no string, and leaves the text unchanged when no control is found for this id.
        super.setEmpty(false);
        if (empty) {
            BooleanInput control = (BooleanInput) SnappiiApplication.getConfig().getControlById(getControlId());
            if (control != null) {
                setTextValue(control.getNoValue());
            }
        }
    }

    @Override
    public SBooleanValue clone(String newControlId) {
        SBooleanValue cloned = new SBooleanValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
