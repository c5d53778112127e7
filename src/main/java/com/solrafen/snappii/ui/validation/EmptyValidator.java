/*
 * Decides whether a form value counts as empty, using a rule chosen by the value's runtime type.
 * The no-argument validate() uses the value given to setValue, so setValue must come first while
 * the validator is enabled. A disabled validator returns a fresh result with no status set. An
 * enabled one returns IS_EMPTY as soon as value.isEmpty() is true, and otherwise applies the type
 * rule.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.interfaces.Validator;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmptyValidator implements Validator {
    private boolean isEnabled = true;
    private SValue value;

    public ValidationResult validate(SValue value) {
        ValidationResult result = new ValidationResult();
        // Text that is null, empty or whitespace only counts as empty.
        if (StringUtils.isBlank(value.getTextValue())) {
            result.setStatus(ValidationStatus.IS_EMPTY);
        }
        return result;
    }

    public ValidationResult validate(SLocationValue value) {
        ValidationResult result = new ValidationResult();
        // Only the exact point 0.0, 0.0 counts as empty; latitude 0.0 with longitude 12.5 passes.
        if (value.getLatitude() == 0.0 && value.getLongitude() == 0.0) {
            result.setStatus(ValidationStatus.IS_EMPTY);
        }
        return result;
    }

    public ValidationResult validate(SFileValue value) {
        ValidationResult result = new ValidationResult();
        if (StringUtils.isBlank(value.getPath())) {
            result.setStatus(ValidationStatus.IS_EMPTY);
        }
        return result;
    }

    public ValidationResult validate(STableInputValue value) {
        ValidationResult result = new ValidationResult();
        List<SFormValue> rows = value.getRows();
        // A null row list and a list of zero rows are both empty; one row, even one with blank
        // fields, passes.
        if (rows == null || rows.isEmpty()) {
            result.setStatus(ValidationStatus.IS_EMPTY);
        }
        return result;
    }

    public ValidationResult validate(SCalendarValue value) {
        ValidationResult result = new ValidationResult();
        if (value.getCalendar() == null) {
            result.setStatus(ValidationStatus.IS_EMPTY);
        }
        return result;
    }

    public ValidationResult validate(SListValue value){
        ValidationResult result = new ValidationResult();
        if (value.getData() == null || value.getData().isEmpty()){
            result.setStatus(ValidationStatus.IS_EMPTY);
        }
        return result;
    }

    /**
     * The subtype checks run before the general SValue branch so each value gets its specific
     * rule. That last branch calls the SValue overload because the field's static type is SValue.
     */
    public ValidationResult validate() {
        return !isEnabled()
                ? new ValidationResult()
                : (value.isEmpty())
                ? new ValidationResult(ValidationStatus.IS_EMPTY)
                : value instanceof SCalendarValue
                ? validate((SCalendarValue) value)
                : value instanceof SListValue
                ? validate((SListValue) value)
                : value instanceof SLocationValue
                ? validate((SLocationValue) value)
                : value instanceof STableInputValue
                ? validate((STableInputValue) value)
                : value instanceof SFileValue
                ? validate((SFileValue) value)
                : value instanceof SValue
                ? validate(value)
                : new ValidationResult(ValidationStatus.IS_EMPTY);
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }
}
