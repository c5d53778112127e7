package com.solrafen.snappii.config;

/**
 * Key names of a control's JSON in the app definition.
 */
public final class ControlProperty {
	public static final String CONTROLS = "controls";

	private ControlProperty() {
	}
}
