/*
 * Holds one business phone number, set field by field, and turns it into a JSON object for storage
 * or transfer; every field starts as the empty string, so an unset value is written as "" rather
 * than left out.
 */
package com.solrafen.snappii.config.controls;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Phone implements Serializable {
	private String id = "";
	private String businessId = "";
	private String number = "";
	private String type = "";

	public void setId(String id) {
		this.id = id;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Written with the keys Business.getBusinessFromJson reads back.
	 */
	public JSONObject getJson() throws JSONException {
		// All four keys are always put, since none of the values can be null unless a setter was
		// passed null.
		JSONObject json = new JSONObject();
		json.put("businessId", businessId);
		json.put("id", id);
		json.put("number", number);
		json.put("type", type);
		return json;
	}
}
