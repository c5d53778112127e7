package com.solrafen.snappii.config.controls;

/**
 * Screen of freely placed controls, from a CustomButton control or a Custom tab.
 */
public class CustomButton extends SnappiiButton {

	public CustomButton(SnappiiButton button) {
		super(button);
	}
}
