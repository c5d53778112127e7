/*
 * Lists validation outcomes, and getMessage turns each one into localized user text. Each lookup
 * passes a fallback string along with its key. OK has no case, so its message is an empty string.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.utils.Utils;

public enum ValidationStatus {
    OK,
    IS_EMPTY,
    ALL_FIELDS_ARE_EMPTY,
    NOT_VALID_EMAIL,
    PASSWORD_IS_SHORT,
    PASSWORD_HAS_SPACES;

    public String getMessage() {
        String result = "";
        switch (this) {
            case IS_EMPTY:
                result = Utils.getLocalString("someRequiredFieldsAreEmpty", "someRequiredFieldsAreEmpty");
                break;
            case NOT_VALID_EMAIL:
                result = Utils.getLocalString("validEmailAddressMessage", "Please enter a valid email address");
                break;
            case ALL_FIELDS_ARE_EMPTY:
                result = Utils.getLocalString("tableInputFieldMessage", "Please fill out at least one field");
                break;
            case PASSWORD_IS_SHORT:
                // The fallback text states 8 characters literally, so it must be kept in step with
                // PasswordValidator.PASSWORD_MIN_LENGTH.
                result = Utils.getLocalString("passwordLengthMessage", "Please enter at least 8 characters for a password");
                break;
            case PASSWORD_HAS_SPACES:
                result = Utils.getLocalString("passwordHasSpacesMessage", "Please enter the password without spaces");
                break;
        }
        return result;
    }
}
