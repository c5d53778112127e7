package com.solrafen.snappii.config.controls;

/**
 * Nearby businesses by category: shows the app's nearby categories, each opening the shared
 * business list.
 */
public class NearbyButton extends SnappiiButton {
	private String dataSource = "";
	private String tabId = "";
	private String tabType = "";

	public NearbyButton(String id) {
		setControlId(id);
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}

	public void setTabType(String tabType) {
		this.tabType = tabType;
	}
}
