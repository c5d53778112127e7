/*
 * Holds interstitial ad options read from a Gson JsonObject: an ad unit id, three on/off flags and
 * an integer randomBound. The static parse method is the only code here that reads JSON. It
 * returns null unless both required keys are present; otherwise the getters and setters just
 * expose the fields.
 */
package com.solrafen.snappii.iap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class InterstitialAdSettings {
    private String adUnitId;
    private boolean showAdsOnCustomButtonViews;
    private boolean showAdsOnTabs;
    private boolean showAdsOnDetailViews;
    private int randomBound;

    /**
     * Returns null when adUnitId or randomBound is absent. A key present with a JSON null value
     * still counts as present, because Gson stores it as JsonNull rather than returning null from
     * get.
     */
    public static InterstitialAdSettings parse(JsonObject jsonObject){
        InterstitialAdSettings adSettings = null;
        JsonElement adUnitIdJson = jsonObject.get("adUnitId");
        JsonElement randomBoundJson = jsonObject.get("randomBound");
        if (adUnitIdJson != null && randomBoundJson != null){
            adSettings = new InterstitialAdSettings();
            // A flag is true only when its key exists, is not JSON null and its string form is
            // exactly "1". So "1" or the number 1 give true, while "true", 0 or 1.0 give false.
            adSettings.showAdsOnCustomButtonViews = jsonObject.has("showAdsOnCustomButtonViews") && !jsonObject.get("showAdsOnCustomButtonViews").isJsonNull() && "1".equals(jsonObject.get("showAdsOnCustomButtonViews").getAsString());
            adSettings.showAdsOnTabs = jsonObject.has("showAdsOnTabs") && !jsonObject.get("showAdsOnTabs").isJsonNull() && "1".equals(jsonObject.get("showAdsOnTabs").getAsString());
            adSettings.showAdsOnDetailViews = jsonObject.has("showAdsOnDetailViews") && !jsonObject.get("showAdsOnDetailViews").isJsonNull() && "1".equals(jsonObject.get("showAdsOnDetailViews").getAsString());
            adSettings.adUnitId = adUnitIdJson.getAsString();
            // A randomBound that is not an integer, for example "abc" or JSON null, is stored as 0
            // instead of failing the parse.
            try{
                adSettings.randomBound = randomBoundJson.getAsInt();
            }catch (Exception ex){
                adSettings.randomBound = 0;
            }
        }
        return adSettings;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isShowAdsOnCustomButtonViews() {
        return showAdsOnCustomButtonViews;
    }

    public void setShowAdsOnCustomButtonViews(boolean showAdsOnCustomButtonViews) {
        this.showAdsOnCustomButtonViews = showAdsOnCustomButtonViews;
    }

    public boolean isShowAdsOnTabs() {
        return showAdsOnTabs;
    }

    public void setShowAdsOnTabs(boolean showAdsOnTabs) {
        this.showAdsOnTabs = showAdsOnTabs;
    }

    public boolean isShowAdsOnDetailViews() {
        return showAdsOnDetailViews;
    }

    public void setShowAdsOnDetailViews(boolean showAdsOnDetailViews) {
        this.showAdsOnDetailViews = showAdsOnDetailViews;
    }

    public int getRandomBound() {
        return randomBound;
    }

    public void setRandomBound(int randomBound) {
        this.randomBound = randomBound;
    }
}
