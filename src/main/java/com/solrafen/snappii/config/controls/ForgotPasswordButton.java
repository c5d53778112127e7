package com.solrafen.snappii.config.controls;

/**
 * Sends the password reminder request for the email address entered in its form.
 */
public class ForgotPasswordButton extends SnappiiButton {

	public ForgotPasswordButton(SnappiiButton button) {
		super(button);
	}
}
