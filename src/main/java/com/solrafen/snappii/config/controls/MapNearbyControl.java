/*
 * Defines a button type with no state of its own; its copy constructor delegates to the
 * SnappiiButton copy.
 */
package com.solrafen.snappii.config.controls;

public class MapNearbyControl extends SnappiiButton {
	public MapNearbyControl(SnappiiButton button) {
		super(button);
	}

	public MapNearbyControl(String id) {
		setControlId(id);
	}
	
	public MapNearbyControl(MapNearbyControl button) {
		this((SnappiiButton) button);
	}

}
