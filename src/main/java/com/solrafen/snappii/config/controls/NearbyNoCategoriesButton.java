package com.solrafen.snappii.config.controls;

/**
 * Business list around the user without a category step: the businesses of dataSource found by
 * searchText. excludeFromSearch holds the config's forceResultMatch value.
 */
public class NearbyNoCategoriesButton extends SnappiiButton {
	private String dataSource = "";
	private String searchText = "";
	private String excludeFromSearch = "";

	public NearbyNoCategoriesButton(String id) {
		setControlId(id);
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public void setExcludeFromSearch(String excludeFromSearch) {
		this.excludeFromSearch = excludeFromSearch;
	}
}
