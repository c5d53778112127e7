/*
 * Defines a button with no own state, made by copying a button or from an id.
 */
package com.solrafen.snappii.config.controls;

public class MoreTabControl extends SnappiiButton {
	public MoreTabControl(SnappiiButton button) {
		super(button);
	}

	public MoreTabControl(String id) {
		setControlId(id);
	}

}
