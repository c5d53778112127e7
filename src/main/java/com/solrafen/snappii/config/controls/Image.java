package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Display-only image. The picture comes from imageFieldId when a data source item has it, else
 * from the image url.
 */
public class Image extends SnappiiButton implements HasFieldId {
	private FieldId imageFieldId = FieldId.EMPTY;
	private boolean keepOriginalRatio;

	public Image(SnappiiButton button) {
		super(button);
	}

	public void setImageFieldId(FieldId imageFieldId) {
		this.imageFieldId = imageFieldId;
	}

	@Override
	public FieldId getFieldId() {
		return imageFieldId;
	}

	public boolean isKeepOriginalRatio() {
		return keepOriginalRatio;
	}

	public void setKeepOriginalRatio(boolean keepOriginalRatio) {
		this.keepOriginalRatio = keepOriginalRatio;
	}
}
