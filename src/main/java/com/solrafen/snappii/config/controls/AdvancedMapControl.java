/*
 * Configures a map variant of AdvancedControl from JSON. mapParse reads the location field, pin
 * icon options, an optional annotation view with its own child controls, and whether tracking is
 * present. The constructor that takes a parent also attaches ad settings and, when tracking was
 * found, parses TrackingSettings. toAdvanceList builds an AdvancedListControl that carries over
 * the shared list settings, so map data can be shown as a list.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public class AdvancedMapControl extends AdvancedControl {

    private String locationFieldId;
    private int annotationHeight;
    private int annotationWidth;
    /**
     * Stays null unless annotationView is present and not JSON null.
     */
    private List<SnappiiButton> annotationControls;
    private String pinIconField;
    private String pinIcon;
    /**
     * Set to true only by mapParse, when a tracking key exists. It is never set back to false
     * during parsing.
     */
    private boolean enableTracking = false;
    /**
     * Filled only by the constructor that takes a parent. The no-parent constructor can leave
     * enableTracking true while this stays null.
     */
    private TrackingSettings trackingSettings;

    public AdvancedMapControl(SnappiiButton parent) {
        super(parent);
    }

    public AdvancedMapControl(SnappiiButton parent, JsonObject json, Config config) {
        super(parent, json, config);
        AdSettings adSettings = AdSettings.parse(json);
        setAdSettings(adSettings);
        // mapParse must run before the tracking check, because it is what sets enableTracking.
        mapParse(json, config);
        if (isEnableTracking()) {
            // A tracking key whose value is JSON null still enables tracking, since get() returns
            // a non-null JsonNull. getAsJsonObject then throws IllegalStateException.
            setTrackingSettings(TrackingSettings.parse(json.get("tracking").getAsJsonObject()));
        }
    }

    public AdvancedMapControl(JsonObject jsonControl, Config config) {
        super(jsonControl, config);
        mapParse(jsonControl, config);
    }

    /**
     * Every key except annotationView's cellControls is optional. A key that is absent leaves its
     * field at its default.
     */
    private void mapParse(JsonObject json, Config config) {
        if (json.get("locationFieldId") != null) {
            locationFieldId = json.get("locationFieldId").getAsString();
        }
        if (json.get("differentMapPinsIcon") != null) {
            pinIcon = json.get("differentMapPinsIcon").getAsString();
        }
        if (json.get("mapPinsImageFieldId") != null) {
            pinIconField = json.get("mapPinsImageFieldId").getAsString();
        }
        if (json.get("annotationView") != null && !json.get("annotationView").isJsonNull()) {
            JsonObject cellViewObj = json.get("annotationView").getAsJsonObject();
            if (cellViewObj.get("cellHeight") != null) {
                // The annotation height and width are stored as given, with no config scaling, and
                // stay 0 when their keys are absent.
                annotationHeight = cellViewObj.get("cellHeight").getAsInt();
            }
            if (cellViewObj.get("cellWidth") != null) {
                annotationWidth = cellViewObj.get("cellWidth").getAsInt();
            }
            // Once annotationView is present, cellControls must be an array. If it is missing,
            // get() returns null and this line throws.
            JsonArray controlArray = cellViewObj.get("cellControls").getAsJsonArray();
            annotationControls = new ArrayList<SnappiiButton>();
            for (int i = 0; i < controlArray.size(); i++) {
                // Each child object is turned into a button by config.getButtonFromObj, keeping
                // the array's order.
                annotationControls.add(config.getButtonFromObj(controlArray.get(i).getAsJsonObject()));
            }
        }
        // Only the key's presence is checked here. Its contents are read later, by
        // TrackingSettings.parse in the constructor.
        if (json.get("tracking") != null) {
            setEnableTracking(true);
        }
    }

    public String getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(String locationFieldId) {
        this.locationFieldId = locationFieldId;
    }


    public int getAnnotationHeight() {
        return annotationHeight;
    }

    public int getAnnotationWidth() {
        return annotationWidth;
    }

    public List<SnappiiButton> getAnnotationControls() {
        return annotationControls;
    }

    /**
     * The list is created through the SnappiiButton-parent constructor with this map as the
     * parent. Getter results are then handed straight to the list's setters. None of these calls
     * copies the location, pin, annotation or tracking fields, or the ad settings.
     */
    public AdvancedListControl toAdvanceList() {
        AdvancedListControl result = new AdvancedListControl(this);
        result.setAddPermissions(getAddPermissions());
        result.setAllowChangeToOwner(isAllowChangeToOwner());
        result.setAlwaysApplyServerSearchWhereClause(isAlwaysApplyServerSearchWhereClause());
        result.setAlwaysApplyServerSortOptions(isAlwaysApplyServerSortOptions());
        result.setListDetail(getListDetail());
        result.setServerSortOptions(getServerSortOptions());
        result.setServerSearchOptions(getServerSearchOptions());
        result.setCellControls(getCellControls());
        result.setCellViewHeight(getCellViewHeight());
        result.setDataSourceId(getDataSourceId());
        result.setDeletePermissions(getDeletePermissions());
        result.setDetailsControls(getDetailsControls());
        result.setEmailAddress(getEmailAddress());
        result.setEmailSuccessMessage(getEmailSuccessMessage());
        result.setEmailButtonTitle(getEmailButtonTitle());
        result.setReportFileName(getReportFileName());
        result.setShareOptions(getShareOptions());
        result.setSubject(getSubject());
        result.setUpdatePermissions(getUpdatePermissions());
        result.setControlType(getControlType());
        result.setEmailButtonTitle(getEmailButtonTitle());
        result.setClientSortOptions(getClientSortOptions());
        result.setAdvancedSearchWhereItems(getAdvancedSearchWhereItems());
        result.setEmptyDataMessage(getEmptyDataMessage());
        result.setCustomAddForm(isCustomAddForm());
        result.setCustomUpdateForm(isCustomUpdateForm());
        result.setAddFormControlId(getAddFormControlId());
        result.setUpdateFormControlId(getUpdateFormControlId());
        result.setShowRefreshButton(isShowRefreshButton());
        result.setShowShareButton(isShowShareButton());
        result.setShowSimpleSearch(isShowSimpleSearch());
        result.setShowAdvancedSearchButton(isShowAdvancedSearchButton());
        result.setEmailFormatForSharingFromApp(getEmailFormatForSharingFromApp());
        result.setSharingBinding(getSharingBinding());
        result.setEmailFormat(getEmailFormat());
        result.setIncludeUserInfoToShare(getIncludeUserInfoToShare());
        result.setPdfReportTemplateId(getPdfReportTemplateId());
        result.setMessage(getMessage());
        return result;
    }

    public String getPinIconField() {
        return pinIconField;
    }

    public void setPinIconField(String pinIconField) {
        this.pinIconField = pinIconField;
    }

    public String getPinIcon() {
        return pinIcon;
    }

    public void setPinIcon(String pinIcon) {
        this.pinIcon = pinIcon;
    }

    public TrackingSettings getTrackingSettings() {
        return trackingSettings;
    }

    public void setTrackingSettings(TrackingSettings trackingSettings) {
        this.trackingSettings = trackingSettings;
    }

    /**
     * This reflects only whether a tracking key was present. It does not show that
     * trackingSettings was parsed.
     */
    public boolean isEnableTracking() {
        return enableTracking;
    }

    public void setEnableTracking(boolean enableTracking) {
        this.enableTracking = enableTracking;
    }
}
