/*
 * Validates a password value, returning IS_EMPTY for an empty value, PASSWORD_IS_SHORT below
 * PASSWORD_MIN_LENGTH characters, PASSWORD_HAS_SPACES when LoginUtils reports spaces, or an
 * unchanged result otherwise.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.interfaces.Validator;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.values.SValue;

public class PasswordValidator implements Validator {
    public static final int PASSWORD_MIN_LENGTH = 8;
    private boolean isEnabled = true;
    private SValue value;

    private ValidationResult validate(SValue value) {
        ValidationResult result = new ValidationResult();
        String password = value.getTextValue();
        // The length check runs first, so "abc def" (7 characters) is reported as short, not as
        // having spaces. "abcd efgh" (9 characters) reaches the space check.
        if (password.length() < PASSWORD_MIN_LENGTH) {
            result.setStatus(ValidationStatus.PASSWORD_IS_SHORT);
        } else {
            boolean hasSpaces = LoginUtils.hasSpaces(password);
            if (hasSpaces) {
                result.setStatus(ValidationStatus.PASSWORD_HAS_SPACES);
            }
        }
        return result;
    }


    @Override
    public ValidationResult validate() {
        return !isEnabled() ? new ValidationResult() : (value.isEmpty()) ? new ValidationResult(ValidationStatus.IS_EMPTY) : validate(value);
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
