package com.solrafen.snappii.config.controls;

/**
 * Clears the inputs of its form; built from the config type "Clear".
 */
public class ClearButton extends SnappiiButton {

	public ClearButton(SnappiiButton button) {
		super(button);
	}
}
