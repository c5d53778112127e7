package com.solrafen.snappii.ui.validation;

/**
 * Outcome of a validation; OK unless a status is set. A form validation also names the failing
 * field and its page.
 */
public class ValidationResult {

    private ValidationStatus status = ValidationStatus.OK;
    private String fieldName;
    private int page;

    public ValidationResult() {
    }

    public ValidationResult(ValidationStatus status) {
        this.status = status;
    }

    public ValidationStatus getStatus() {
        return status;
    }

    public void setStatus(ValidationStatus status) {
        this.status = status;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
