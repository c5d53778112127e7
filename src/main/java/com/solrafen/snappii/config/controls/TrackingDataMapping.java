package com.solrafen.snappii.config.controls;

/**
 * A tracking session field (fieldId) and the formula its value is calculated with.
 */
public class TrackingDataMapping extends DataMapping {
	private String formula;

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}
}
