package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Shows a PDF in a web view, from url or from fieldId of a data source item. icon2 is the
 * second image configured for the viewer.
 */
public class PDFViewerControl extends SnappiiButton implements HasFieldId {
	private String url = "";
	private FieldId fieldId = FieldId.EMPTY;
	private String icon2;

	public PDFViewerControl(SnappiiButton button) {
		super(button);
	}

	public PDFViewerControl(String id) {
		setControlId(id);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFieldId(FieldId fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public FieldId getFieldId() {
		return fieldId;
	}

	public void setIcon2(String icon2) {
		this.icon2 = icon2;
	}
}
