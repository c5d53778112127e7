/*
 * Defines a button that holds a location field id, empty by default, and a location value, null
 * until set. Both are plain properties with no checks.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.values.SLocationValue;

public class GetDirectionsButton extends SnappiiButton {
	private FieldId	locationFieldId	= FieldId.EMPTY;
	private SLocationValue location = null;
	
	public GetDirectionsButton() {
	}

	public GetDirectionsButton(SnappiiButton button) {
		super(button);
	}

	public FieldId getLocationFieldId() {
		return locationFieldId;
	}

	public void setLocationFieldId(FieldId locationFieldId) {
		this.locationFieldId = locationFieldId;
	}

	public SLocationValue getLocation() {
		return location;
	}
	

	/**
	 * @param location the location to set
	 */
	public void setLocation(SLocationValue location) {
		this.location = location;
	}
	
}
