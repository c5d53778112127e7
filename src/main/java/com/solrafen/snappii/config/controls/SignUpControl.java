package com.solrafen.snappii.config.controls;

/**
 * Sign-up form; the default one is the form the app opens for sign-up.
 */
public class SignUpControl extends LoginControl {

	public SignUpControl(SnappiiButton button) {
		super(button);
	}
}
