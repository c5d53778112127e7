package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Recalculates and refreshes the controls whose ids the config lists under "selectControls",
 * kept in array order. The list starts empty.
 */
public class SelectButton extends SnappiiButton {
	private List<String> selectControls = new ArrayList<String>();

	public SelectButton(SnappiiButton button, JsonObject json) {
		super(button);
		if (json.has("selectControls")) {
			JsonArray ids = json.get("selectControls").getAsJsonArray();
			for (int i = 0; i < ids.size(); i++) {
				selectControls.add(ids.get(i).getAsString());
			}
		}
	}

	public List<String> getSelectControls() {
		return selectControls;
	}
}
