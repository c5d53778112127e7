/*
 * A form input that holds a bound FieldId and a flag for allowing memos, both set and read
 * directly.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public class PhotoInput extends FormInput implements HasFieldId {


    /**
     * Defaults to FieldId.EMPTY until setFieldId binds a field.
     */
    private FieldId fieldId = FieldId.EMPTY;


    /**
     * Defaults to false.
     */
    private boolean isAllowMemos;

    public PhotoInput(SnappiiButton ctrl) {
        super(ctrl);
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public boolean isAllowMemos() {
        return isAllowMemos;
    }

    public void setAllowMemos(boolean isAllowMemos) {
        this.isAllowMemos = isAllowMemos;
    }
}
