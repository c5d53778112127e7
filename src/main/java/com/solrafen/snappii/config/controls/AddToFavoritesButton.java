/*
 * Builds an add-to-favorites button from a control's JSON object. Optional keys fill the target
 * data source id, remove-button image and title, default name, the allow-name-entry flag, a
 * favorites mode, a detail view type and a list of field mappings. Absent keys keep Java defaults,
 * except the mode and view type, which fall back to COPY and PARENT. The setters let these values
 * be replaced after parsing.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.FavoritesUtils;

import java.util.ArrayList;
import java.util.List;

public class AddToFavoritesButton extends SnappiiButton {

    /**
     * Stays 0 when favoritesDataSourceId is absent.
     */
    private int dataSourceId;

    private String removeImageUrl;

    private String removeTitle;

    private FavoritesUtils.FavoritesMode favoritesMode;

    private FavoritesUtils.DetailViewType detailViewType;

    private String nameDefaultValue;

    /**
     * True only when allowEnterName parses to the integer 1.
     */
    private boolean allowEnterName;

    /**
     * Stays null when favoritesMapping is absent or not an array, but an empty array gives an
     * empty list. Callers must handle both.
     */
    private List<FavoritesMappingItem> favoritesMapping;

    public AddToFavoritesButton(SnappiiButton parent, JsonObject ctrlObj, Config config) {
        super(parent);
        // has() is true even for a JSON null member, and getAsInt or getAsString on JsonNull
        // throws. So a key that is present must carry a real value.
        if (ctrlObj.has("favoritesDataSourceId")) {
            dataSourceId = ctrlObj.get("favoritesDataSourceId").getAsInt();
        }
        if (ctrlObj.has("removeImageUrl")) {
            removeImageUrl = ctrlObj.get("removeImageUrl").getAsString();
        }
        if (ctrlObj.has("removeTitle")) {
            removeTitle = ctrlObj.get("removeTitle").getAsString();
        }
        if (ctrlObj.has("nameDefaultValue")) {
            nameDefaultValue = ctrlObj.get("nameDefaultValue").getAsString();
        }
        if (ctrlObj.has("allowEnterName")) {
            // getAsInt also parses string primitives, so both 1 and "1" give true. A non-numeric
            // string such as "yes" throws NumberFormatException.
            allowEnterName = ctrlObj.get("allowEnterName").getAsInt() == 1;
        }


        // The mode string is handed to FavoritesMode.fromString. COPY is used only when the key is
        // missing.
        if (ctrlObj.has("favoritesMode")) {
            favoritesMode = FavoritesUtils.FavoritesMode.fromString(ctrlObj.get("favoritesMode").getAsString());
        } else {
            favoritesMode = FavoritesUtils.FavoritesMode.COPY;
        }

        // The JSON key is detailViewToShow, not detailViewType. PARENT is used when it is absent.
        if (ctrlObj.has("detailViewToShow")) {
            detailViewType = FavoritesUtils.DetailViewType.fromString(ctrlObj.get("detailViewToShow").getAsString());
        } else {
            detailViewType = FavoritesUtils.DetailViewType.PARENT;
        }
        if (ctrlObj.has("favoritesMapping") && ctrlObj.get("favoritesMapping").isJsonArray()) {
            JsonArray jsonMapping = ctrlObj.get("favoritesMapping").getAsJsonArray();
            favoritesMapping = new ArrayList<FavoritesMappingItem>();
            // Each array element must be an object with both favoritesFieldId and parentFieldId. A
            // missing key makes get() return null and the getAsString call throw. Order follows
            // the array.
            for (JsonElement mappingElJson : jsonMapping) {
                FavoritesMappingItem mappingItem = new FavoritesMappingItem();
                mappingItem.favoritesFieldId = mappingElJson.getAsJsonObject().get("favoritesFieldId").getAsString();
                mappingItem.parentFieldId = mappingElJson.getAsJsonObject().get("parentFieldId").getAsString();
                favoritesMapping.add(mappingItem);
            }
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getRemoveImageUrl() {
        return removeImageUrl;
    }

    public void setRemoveImageUrl(String removeImageUrl) {
        this.removeImageUrl = removeImageUrl;
    }

    public String getRemoveTitle() {
        return removeTitle;
    }

    public void setRemoveTitle(String removeTitle) {
        this.removeTitle = removeTitle;
    }

    public FavoritesUtils.FavoritesMode getFavoritesMode() {
        return favoritesMode;
    }

    public void setFavoritesMode(FavoritesUtils.FavoritesMode favoritesMode) {
        this.favoritesMode = favoritesMode;
    }

    public FavoritesUtils.DetailViewType getDetailViewType() {
        return detailViewType;
    }

    public void setDetailViewType(FavoritesUtils.DetailViewType detailViewType) {
        this.detailViewType = detailViewType;
    }

    public String getNameDefaultValue() {
        return nameDefaultValue;
    }

    public void setNameDefaultValue(String nameDefaultValue) {
        this.nameDefaultValue = nameDefaultValue;
    }

    public boolean isAllowEnterName() {
        return allowEnterName;
    }

    public void setAllowEnterName(boolean allowEnterName) {
        this.allowEnterName = allowEnterName;
    }

    public List<FavoritesMappingItem> getFavoritesMapping() {
        return favoritesMapping;
    }

    public void setFavoritesMapping(List<FavoritesMappingItem> favoritesMapping) {
        this.favoritesMapping = favoritesMapping;
    }

    /**
     * Pairs a favorites field id with a parent field id. The constructor creates one for each
     * favoritesMapping element.
     */
    public static class FavoritesMappingItem {
        public String favoritesFieldId;
        public String parentFieldId;
    }
}
