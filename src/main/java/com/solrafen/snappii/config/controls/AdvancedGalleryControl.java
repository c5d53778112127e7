/*
 * Configures a gallery variant of AdvancedControl from JSON. After the base class parses the
 * shared settings, the private parse method reads the display mode, an optional column count, a
 * scaled cell width and the show-detail-on-scroll flag. Only the constructor that takes a parent
 * also attaches ad settings.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class AdvancedGalleryControl extends AdvancedControl {

    /**
     * These are the expected galleryMode values. parse stores the raw integer without checking it,
     * so a value such as 5 is kept as is.
     */
    public static final int GALLERY_MODE_GRID = 0;
    public static final int GALLERY_MODE_SPLIT_SCREEN = 1;
    public static final int GALLERY_MODE_HORIZONTAL_ROW = 2;

    private int galleryMode = GALLERY_MODE_GRID;
    private int columnsCount = 0;

    public AdvancedGalleryControl(SnappiiButton parent) {
        super(parent);
    }

    /**
     * The ad settings may be null when the JSON has no usable ad unit id. They are set before the
     * gallery-specific parse.
     */
    public AdvancedGalleryControl(SnappiiButton parent, JsonObject ctrlObj, Config config) {
        super(parent, ctrlObj, config);
        AdSettings adSettings = AdSettings.parse(ctrlObj);
        setAdSettings(adSettings);
        parse(ctrlObj, config);
    }

    public AdvancedGalleryControl(JsonObject ctrlObj, Config config) {
        super(ctrlObj, config);
        parse(ctrlObj, config);
    }

    private void parse(JsonObject ctrlObj, Config config) {
        // galleryMode is required: when the key is missing, get() returns null and this line
        // throws.
        galleryMode = ctrlObj.get("galleryMode").getAsInt();
        if (ctrlObj.get("columnsCount") != null) {
            columnsCount = ctrlObj.get("columnsCount").getAsInt();
        }
        if (ctrlObj.get("listCellView") != null && !ctrlObj.get("listCellView").isJsonNull()) {
            JsonObject cellViewObj = ctrlObj.get("listCellView").getAsJsonObject();
            if (cellViewObj.get("cellWidth") != null) {
                // The width is multiplied by the config's X scale, and the cast truncates. For
                // example, 100 × 1.5 gives 150, and 101 × 0.5 = 50.5 gives 50.
                setCellViewWidth((int) (cellViewObj.get("cellWidth").getAsInt() * config.getScaleX()));
            }
        }
        final JsonElement showDetailOnScroll = ctrlObj.get("showDetailOnScroll");
        if (showDetailOnScroll != null) {
            // Only a value that reads as "1" sets the flag. When the key is absent, the inherited
            // setting is left untouched.
            setShowDetailOnScroll("1".equals(showDetailOnScroll.getAsString()));
        }
    }

    public int getGalleryMode() {
        return galleryMode;
    }

    public void setGalleryMode(int galleryMode) {
        this.galleryMode = galleryMode;
    }

    public int getColumnsCount() {
        return columnsCount;
    }

    public void setColumnsCount(int columnsCount) {
        this.columnsCount = columnsCount;
    }


}
