package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Video recording input. The video goes to fieldId and its thumbnail image to thumbnailFieldId,
 * a plain field name. A maxDuration of 0 records without a limit.
 */
public class VideoInput extends FormInput implements HasFieldId {
	private FieldId fieldId = FieldId.EMPTY;
	private String thumbnailFieldId;
	private int maxDuration;
	private RecordQuality recordQuality = RecordQuality.HIGH;

	public VideoInput(SnappiiButton button) {
		super(button);
	}

	public void setFieldId(FieldId fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public FieldId getFieldId() {
		return fieldId;
	}

	public String getThumbnailFieldId() {
		return thumbnailFieldId;
	}

	public void setThumbnailFieldId(String thumbnailFieldId) {
		this.thumbnailFieldId = thumbnailFieldId;
	}

	public int getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;
	}

	public RecordQuality getRecordQuality() {
		return recordQuality;
	}

	public void setRecordQuality(RecordQuality recordQuality) {
		this.recordQuality = recordQuality;
	}
}
