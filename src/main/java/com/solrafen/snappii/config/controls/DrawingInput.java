package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Input whose value is a picture drawn by the user; the image goes to fieldId.
 */
public class DrawingInput extends FormInput implements HasFieldId {
	private FieldId fieldId = FieldId.EMPTY;

	public DrawingInput(SnappiiButton button) {
		super(button);
	}

	public void setFieldId(FieldId fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public FieldId getFieldId() {
		return fieldId;
	}
}
