/*
 * Holds one radio input's settings, parsed from a JSON object by the three-argument constructor:
 * whether it starts checked, its value, the id of its group, and the yesImage and noImage strings.
 * The string fields default to empty strings and hasChecked to false, so the one-argument
 * constructor yields an unchecked input with empty values. No setters exist, so this state is
 * fixed once construction ends.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

/**
 * RadioInput represents input which can be grouped and one input can be checked at one time.<br/>
 *
 */
public class RadioInput extends SnappiiButton {

    private static final String NO_IMAGE_KEY = "noImage";
    private static final String YES_IMAGE_KEY = "yesImage";
    private static final String HAS_CHECKED_KEY = "checked";
    private static final String VALUE_KEY = "value";
    private static final String GROUP_ID_KEY = "groupId";

    private String noImage = "";
    private String yesImage = "";
    private String value = "";
    private String groupId = "";
    private boolean hasChecked = false;

    public RadioInput(SnappiiButton button) {
        super(button);
    }

    public RadioInput(SnappiiButton snappiiButton, JsonObject jsonObject, Config conf) {
        super(snappiiButton);
        parseFromJson(jsonObject, conf);
    }

    /**
     * Every key is optional, and a missing key leaves that field at its default.
     */
    private void parseFromJson(JsonObject config, Config conf) {
        // checked is read as a number, not a boolean: only 1 marks the input checked, so 0, 2 or
        // any other integer leaves it unchecked.
        JsonElement checked = config.get(HAS_CHECKED_KEY);
        if (checked != null) {
            hasChecked = 1 == checked.getAsInt();
        }

        JsonElement value = config.get(VALUE_KEY);
        if (value != null) {
            this.value = value.getAsString();
        }

        JsonElement groupId = config.get(GROUP_ID_KEY);
        if (groupId != null) {
            this.groupId = groupId.getAsString();
        }

        JsonElement yesImage = config.get(YES_IMAGE_KEY);
        if (yesImage != null) {
            this.yesImage = yesImage.getAsString();
        }

        JsonElement noImage = config.get(NO_IMAGE_KEY);
        if (noImage != null) {
            this.noImage = noImage.getAsString();
        }
    }

    public boolean isChecked() {
        return hasChecked;
    }

    public String getValue() {
        return value;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getNoImage() {
        return noImage;
    }

    public String getYesImage() {
        return yesImage;
    }
}
