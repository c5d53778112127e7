/*
 * Defines a button carrying a tab id and tab type, both empty by default. The id constructor sets
 * only the control id.
 */
package com.solrafen.snappii.config.controls;

public class ListButton extends SnappiiButton {
	private String	tabId	= "";
	private String	tabType	= "";

	public ListButton(SnappiiButton button) {
		super(button);
	}

	public ListButton(String id) {
		setControlId(id);
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	public String getTabId() {
		return tabId;
	}

	public void setTabType(String tabType) {
		this.tabType = tabType;
	}

	public String getTabType() {
		return tabType;
	}

}
