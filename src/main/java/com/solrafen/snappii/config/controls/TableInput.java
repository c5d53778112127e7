/*
 * Settings for a table-style form input: the data source it reads, the cell height, the controls
 * shown in each cell and the clear and reset button flags. Changing auto-fill on the table also
 * pushes the same value down to every child control that is itself a FormInput.
 */
package com.solrafen.snappii.config.controls;

import java.util.List;

public class TableInput extends FormInput {
	/**
	 * -1 means no data source has been set yet.
	 */
	private int dataSourceId = -1;//actual dataSourceId
	/**
	 * Null means no cell height was given.
	 */
	private Integer cellHeight;//default is null
	private List<SnappiiButton> cellControls;
	private boolean showClearButton = false;
	private boolean showResetButton = false;

	public TableInput(SnappiiButton node) {
		super(node);
	}

	public int getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(int dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public void setCellHeight(Integer cellHeight) {
		this.cellHeight = cellHeight;
	}

	public Integer getCellHeight() {
		return cellHeight;
	}

	public void setCellControls(List<SnappiiButton> cellControls) {
		this.cellControls = cellControls;
	}

	public List<SnappiiButton> getCellControls() {
		return cellControls;
	}

	public boolean isShowClearButton() {
		return showClearButton;
	}

	public void setShowClearButton(boolean showClearButton) {
		this.showClearButton = showClearButton;
	}

	public boolean isShowResetButton() {
		return showResetButton;
	}

	public void setShowResetButton(boolean showResetButton) {
		this.showResetButton = showResetButton;
	}

	@Override
	public void setEnableAutoFill(boolean enableAutoFill) {
		super.setEnableAutoFill(enableAutoFill);
		if (getControls() != null) {
			for (SnappiiButton b : getControls()) {
				if (b instanceof FormInput) {
					((FormInput) b).setEnableAutoFill(enableAutoFill);
				}
			}
		}
	}
}
