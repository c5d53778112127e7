/*
 * A list variant of AdvancedControl. Its only added behaviour is in the constructor that takes a
 * parent and JSON, which also attaches ad settings (possibly null) parsed from the same object.
 * The other two constructors only delegate.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class AdvancedListControl extends AdvancedControl {

    public AdvancedListControl(SnappiiButton parent) {
        super(parent);
    }

    public AdvancedListControl(SnappiiButton parent, JsonObject json, Config config) {
        super(parent, json, config);
        AdSettings adSettings = AdSettings.parse(json);
        setAdSettings(adSettings);
    }

    public AdvancedListControl(JsonObject jsonControl, Config config) {
        super(jsonControl, config);
    }
}
