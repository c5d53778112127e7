package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Geotracking part of an advanced map: the data source whose tracking sessions the map shows. The
 * id is -1 when the "tracking" object names none.
 */
public class TrackingSettings {
	private int dataSourceId = -1;

	public static TrackingSettings parse(JsonObject json) {
		TrackingSettings settings = new TrackingSettings();
		if (json.has("dataSourceId")) {
			settings.dataSourceId = json.get("dataSourceId").getAsInt();
		}
		return settings;
	}

	public int getDataSourceId() {
		return dataSourceId;
	}
}
