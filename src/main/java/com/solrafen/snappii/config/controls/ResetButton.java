package com.solrafen.snappii.config.controls;

/**
 * Resets its form and drops its saved data; built from the config type "ClearButton".
 */
public class ResetButton extends SnappiiButton {

	public ResetButton(SnappiiButton button) {
		super(button);
	}
}
