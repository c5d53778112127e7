/*
 * Represents a chart as an image value that is marked stateless through the StatelessValue
 * interface. It adds only cloning and an empty-value factory to SImageValue.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.interfaces.StatelessValue;

public class SChartValue extends SImageValue implements StatelessValue {

	public SChartValue() {
	}

	public SChartValue(String controlId) {
		super(controlId);
	}


	@Override
	public SChartValue clone(String newControlId) {
		SChartValue cloned = new SChartValue();
		copyTo(cloned);
		cloned.setControlId(newControlId);
		return cloned;
	}

	public static SChartValue createEmpty() {
		SChartValue chartValue =  new SChartValue();
		chartValue.setEmpty(true);
		return chartValue;
	}

}
