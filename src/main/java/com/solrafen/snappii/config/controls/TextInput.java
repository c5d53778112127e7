/*
 * Settings for a text input built from JSON: its data type, its default value, whether to send a
 * data copy, plus a placeholder and a field id that are set only through setters. The JSON
 * constructor parses after the parent constructor has read the same object; the node-only
 * constructor keeps every default.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValue;

public class TextInput extends LoginSignUpInput implements HasFieldId, HasDefaultValue {

	/**
	 * Defaults to TEXT when the JSON has no dataType.
	 */
	private DataType dataType = DataType.TEXT;
	private boolean scrollable;
	private String defaultValue = "";
	/**
	 * Starts as FieldId.EMPTY, not null, until setFieldId is called.
	 */
	private FieldId fieldId = FieldId.EMPTY;
	private String placeHolder = "";
	private boolean sendDataCopy = false;

	public TextInput(SnappiiButton node) {
		super(node);
	}

	public TextInput(SnappiiButton node, JsonObject json) {
		super(node, json);
		parseFromJson(json);
	}

	/**
	 * Each key is optional, and a missing one keeps the field's default.
	 */
	private void parseFromJson(JsonObject json) {
		JsonElement dataType = json.get("dataType");
		if (dataType != null) {
			this.dataType = DataType.resolveType(dataType.getAsString());
		}
		JsonElement defaultValue = json.get("default");
		if (defaultValue != null) {
			this.defaultValue = defaultValue.getAsString();
		}
		JsonElement sendDataCopy = json.get("sendDataCopy");
		if (sendDataCopy != null) {
			// Only the exact string "1" turns this on; "true" or "0" leave it false.
			this.sendDataCopy = "1".equals(json.get("sendDataCopy").getAsString());
		}
	}

	public String getPlaceHolder() {
		return placeHolder;
	}

	public void setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setFieldId(FieldId fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public FieldId getFieldId() {
		return fieldId;
	}

	public boolean isSendDataCopy() {
		return sendDataCopy;
	}

	public void setSendDataCopy(boolean sendDataCopy) {
		this.sendDataCopy = sendDataCopy;
	}
}
