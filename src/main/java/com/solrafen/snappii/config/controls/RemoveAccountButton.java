package com.solrafen.snappii.config.controls;

/**
 * Removes the logged-in user's account.
 */
public class RemoveAccountButton extends SnappiiButton {

	public RemoveAccountButton(SnappiiButton button) {
		super(button);
	}
}
