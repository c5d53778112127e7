/*
 * Button that holds a list of calculated-field ids. The list starts empty, and
 * setCalculatedFieldsId replaces the reference without copying.
 */
package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

public class CalculateButton extends SnappiiButton {

	private List<String> calculatedFieldsId = new ArrayList<String>();

	public CalculateButton() {
	}

    public CalculateButton(SnappiiButton button){

        super(button);
    }

	public List<String> getCalculatedFieldsId() {
		return calculatedFieldsId;
	}

	public void setCalculatedFieldsId(List<String> calculatedFieldsId) {
		this.calculatedFieldsId = calculatedFieldsId;
	}
}
