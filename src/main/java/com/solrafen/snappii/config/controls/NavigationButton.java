package com.solrafen.snappii.config.controls;

/**
 * Opens another control of the app, the one referControlId names.
 */
public class NavigationButton extends SnappiiButton {
	private String referControlId = "";

	public NavigationButton(SnappiiButton button) {
		super(button);
	}

	public String getReferControlId() {
		return referControlId;
	}

	public void setReferControlId(String referControlId) {
		this.referControlId = referControlId;
	}
}
