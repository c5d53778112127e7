/*
 * Configures an audio recording input on a form: the data field the recording is stored in, a
 * duration limit and the recording quality.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Audio recording input. A maxDuration of 0 records without a limit.
 */
public class AudioInput extends FormInput implements HasFieldId {
	/**
	 * Starts as FieldId.EMPTY rather than null, so getFieldId never returns null unless a caller
	 * sets it.
	 */
	private FieldId fieldId = FieldId.EMPTY;
	private int maxDuration;
	/**
	 * HIGH unless the configuration sets another quality.
	 */
	private RecordQuality recordQuality = RecordQuality.HIGH;

	public AudioInput(SnappiiButton button) {
		super(button);
	}

	public void setFieldId(FieldId fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public FieldId getFieldId() {
		return fieldId;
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
