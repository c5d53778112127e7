/*
 * A SnappiiButton subtype with no state of its own, built from a parent button or from a control
 * id.
 */
package com.solrafen.snappii.config.controls;

public class DrawingButton extends SnappiiButton {
	private final static String TAG = DrawingButton.class.getName();

	public DrawingButton(SnappiiButton parent) {
		super(parent);
	}
	
	public DrawingButton(String controlId) {
		setControlId(controlId);
	}
}
