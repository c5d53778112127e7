/*
 * Checks a value's text against a pattern, treating it as a comma-separated list. Every entry,
 * once trimmed, must match the whole pattern, or the result becomes NOT_VALID_EMAIL. Empty or
 * blank values pass, as does a value that is no longer reachable.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.interfaces.Validator;
import com.solrafen.snappii.values.SValue;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RegexpValidator implements Validator {
    private Pattern pattern;
    /**
     * Held weakly, so once the value is garbage collected validate() returns a fresh result
     * instead of checking anything.
     */
    private WeakReference<SValue> valueReference;
    private boolean isEnabled = true;


    public RegexpValidator(Pattern pattern) {
        this.pattern = pattern;
    }

    public ValidationResult validate(Pattern pattern, SValue value) {
        ValidationResult result = new ValidationResult();
        if (!value.isEmpty() && StringUtils.isNotBlank(value.getTextValue())) {
            String[] emails = value.getTextValue().split(",");
            for (String email : emails) {
                if (!pattern.matcher(email.trim()).matches()) {
                    result.setStatus(ValidationStatus.NOT_VALID_EMAIL);
                }
            }
        }
        return result;
    }


    @Override
    public ValidationResult validate() {
        return !isEnabled() ? new ValidationResult() : (valueReference != null && valueReference.get() != null) ? validate(pattern, valueReference.get()) : new ValidationResult();
    }

    @Override
    public void setValue(SValue value) {
        this.valueReference = new WeakReference<SValue>(value);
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
