/*
 * An e-mail address belonging to a business, which can be serialized to JSON.
 */
package com.solrafen.snappii.config.controls;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Email implements Serializable {
	/**
	 * Fields start as "", so an address built from partial data still writes strings, not nulls.
	 */
	private String id = "";
	private String businessId = "";
	private String email = "";

	public void setId(String id) {
		this.id = id;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Written with the keys Business.getBusinessFromJson reads back.
	 */
	public JSONObject getJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("businessId", businessId);
		json.put("id", id);
		json.put("email", email);
		return json;
	}
}
