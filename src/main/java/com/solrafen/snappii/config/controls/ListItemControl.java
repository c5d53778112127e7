package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.ListFieldControl;

import java.util.List;

/**
 * Item screen of a simple list: cellControls lay out one row of the list and pageControls the
 * detail page of an item.
 */
public class ListItemControl extends SnappiiButton {
	private List<ListFieldControl> cellControls;
	private List<ListFieldControl> pageControls;

	public ListItemControl(String id) {
		setControlId(id);
	}

	public List<ListFieldControl> getCellControls() {
		return cellControls;
	}

	public void setCellControls(List<ListFieldControl> cellControls) {
		this.cellControls = cellControls;
	}

	public List<ListFieldControl> getPageControls() {
		return pageControls;
	}

	public void setPageControls(List<ListFieldControl> pageControls) {
		this.pageControls = pageControls;
	}
}
