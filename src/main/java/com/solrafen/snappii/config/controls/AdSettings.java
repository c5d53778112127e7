/*
 * Holds the banner-ad settings read from a control's JSON object. parse is the only way to build
 * one from JSON: it either returns a filled instance or returns null when no usable ad unit id is
 * found, so callers must null-check the result.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class AdSettings {
    private boolean showFixedBannerAd;
    private String adUnitId;
    private String fixedPosition;
    

    /**
     * The three fields are set only when showFixedBannerAd, fixedPosition and adUnitId are all
     * present. If any key is missing, adUnitId stays null and the blank check returns null. For
     * example, {"showFixedBannerAd":"1","fixedPosition":"top"} gives null.
     */
    public static AdSettings parse(JsonObject json) {
        AdSettings adSettings = new AdSettings();
        JsonElement showFixedBannerAd = json.get("showFixedBannerAd");
        JsonElement fixedPosition = json.get("fixedPosition");
        JsonElement adUnitId = json.get("adUnitId");
        if (showFixedBannerAd != null && fixedPosition != null && adUnitId != null) {
            // getAsString turns a numeric 1 into "1", so both 1 and "1" enable the banner. Any
            // other value disables it.
            adSettings.showFixedBannerAd = "1".equals(showFixedBannerAd.getAsString());
            adSettings.fixedPosition = fixedPosition.getAsString();
            adSettings.adUnitId = adUnitId.getAsString();
           
        }
        // A blank id, such as "" or whitespace, also yields null, even when the other two keys are
        // present.
        if (StringUtils.isBlank(adSettings.adUnitId)) {
            adSettings = null;
        }
        return adSettings;
    }

    public boolean isShowFixedBannerAd() {
        return showFixedBannerAd;
    }

    public void setShowFixedBannerAd(boolean showFixedBannerAd) {
        this.showFixedBannerAd = showFixedBannerAd;
    }


    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }


    public String getFixedPosition() {
        return fixedPosition;
    }

    public void setFixedPosition(String fixedPosition) {
        this.fixedPosition = fixedPosition;
    }
}
