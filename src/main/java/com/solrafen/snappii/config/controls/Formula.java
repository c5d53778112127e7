package com.solrafen.snappii.config.controls;

public class Formula {

	/**
	 * True if the result of the calculation should have an inverted value
	 */
	private boolean isInverted;
	private String formula;

	
	
	public Formula() {
	}
	
	/**
	 * @param formula
	 * @param isInverted
	 */
	public Formula(String formula, boolean isInverted) {
		this(formula);
		this.isInverted = isInverted;
	}

	/**
	 * @param formula
	 */
	public Formula(String formula) {
		this();
		this.formula = formula;
		this.isInverted = false;
	}

	/**
	 * @return true if the result of the calculation should be inverted
	 */
	public boolean isInverted() {
		return isInverted;
	}

	/**
	 * Sets the inverted state
	 * @param isInverted the invertion state
	 */
	public void setInverted(boolean isInverted) {
		this.isInverted = isInverted;
	}

	/**
	 * @return The formula
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * Sets the formula
	 * @param formula
	 */
	public void setFormula(String formula) {
		this.formula = formula;
	}
	
	
}
