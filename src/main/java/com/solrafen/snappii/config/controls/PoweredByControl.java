/*
 * A SnappiiButton subtype with no fields, built from another control or from an id.
 */
package com.solrafen.snappii.config.controls;

public class PoweredByControl extends SnappiiButton {


	public PoweredByControl(SnappiiButton snappiiButton) {
		super(snappiiButton);
	}

	public PoweredByControl(String id) {
		setControlId(id);
	}


}
