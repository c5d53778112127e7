package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.values.SLocationValue;

public class MapButton extends MapNearbyControl {
	/**
	 * These field ids are plain strings, not FieldId, and default to empty.
	 */
	private String		locationFieldId	= "";
	private String		pinFieldId		= "";
	private SLocationValue	location;

	public MapButton(SnappiiButton button) {
		super(button);
	}

	public MapButton(String id) {
		super(id);
	}
	
	/**
	 * The cast selects the SnappiiButton constructor; without it this call would resolve back to
	 * this same constructor. The location object is shared with the source, not duplicated.
	 */
	public MapButton(MapButton button) {
		this((SnappiiButton) button);
		locationFieldId = button.locationFieldId;
		pinFieldId = button.pinFieldId;
		location = button.location;
	}

	/**
	 * @return the location
	 */
	public SLocationValue getLocation() {
		return location;
	}

	/**
	 * @param location
	 *            the location to set
	 */
	public void setLocation(SLocationValue location) {
		this.location = location;
	}

	/**
	 * @return the pinFieldId
	 */
	public String getPinFieldId() {
		return pinFieldId;
	}

	/**
	 * @param pinFiedId
	 *            the pinFieldId to set
	 */
	public void setPinFieldId(String pinFiedId) {
		this.pinFieldId = pinFiedId;
	}

	/**
	 * @return the locationFieldId
	 */
	public String getLocationFieldId() {
		return locationFieldId;
	}

	/**
	 * @param locationFieldId
	 *            the locationFieldId to set
	 */
	public void setLocationFieldId(String locationFieldId) {
		this.locationFieldId = locationFieldId;
	}

}
