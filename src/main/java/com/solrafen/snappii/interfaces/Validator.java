/*
 * Contract for a validator that takes an SValue, can be enabled or disabled, and returns a
 * ValidationResult.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.values.SValue;

public interface Validator {
    ValidationResult validate();

    void setEnabled(boolean enabled);

    void setValue(SValue value);

    boolean isEnabled();
}
