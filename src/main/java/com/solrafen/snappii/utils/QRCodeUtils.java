package com.solrafen.snappii.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class QRCodeUtils {

	/**
	 * The field's text, or "" when it is missing or null.
	 */
	public static String getFieldByName(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element == null || element.isJsonNull() ? "" : element.getAsString();
	}
}
