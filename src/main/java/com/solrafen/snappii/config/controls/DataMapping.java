package com.solrafen.snappii.config.controls;

/**
 * Links a form input (inputFieldId) to a data source field (fieldId).
 */
public class DataMapping {
	private String inputFieldId;
	private String fieldId;

	public String getInputFieldId() {
		return inputFieldId;
	}

	public void setInputFieldId(String inputFieldId) {
		this.inputFieldId = inputFieldId;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
}
