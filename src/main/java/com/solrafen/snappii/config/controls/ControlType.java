package com.solrafen.snappii.config.controls;

/**
 * How a control is shown: as an image or text button, in a frame on its form, or full screen.
 */
public enum ControlType {
	BUTTON_IMAGE,
	BUTTON_TEXT,
	FRAME,
	FULL_SCREEN
}
