package com.solrafen.snappii.config.controls;

/**
 * A table selection mapping; submitFieldId is the field a selected value is submitted to.
 */
public class TableSelectionDataMapping extends DataMapping {
	private boolean submit;
	private String submitFieldId;

	public void setSubmit(boolean submit) {
		this.submit = submit;
	}

	public String getSubmitFieldId() {
		return submitFieldId;
	}

	public void setSubmitFieldId(String submitFieldId) {
		this.submitFieldId = submitFieldId;
	}
}
