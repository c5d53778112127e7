/*
 * Configures an audio player control. It holds a media URL or media field id, flags for the stop
 * button, seek bar and elapsed time, and a colour theme. The JSON constructor reads the flags and
 * always builds the theme. The media values are set only through their setters.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ControlTheme;

public class AudioPlayer extends SnappiiButton {
    private String mediaUrl;
    private String mediaFieldId;
    /**
     * All three display flags start true. Each turns false only when its key is present with an
     * integer other than 1.
     */
    private boolean showStopButton = true;
    private boolean showSeekBar = true;
    private boolean showElapsedTime = true;
    /**
     * Stays null when the object is built with the no-argument constructor.
     */
    private ControlTheme colorTheme;

    /**
     * Leaves the media values and colour theme null, and all display flags true.
     */
    public AudioPlayer() {
    }

    /**
     * The parent part is set up first, then parse reads the flags and the theme.
     */
    public AudioPlayer(SnappiiButton parent, JsonObject ctrlObj) {
        super(parent);
        parse(ctrlObj);
    }

    private void parse(JsonObject ctrlObj) {
        if (ctrlObj.has("showStopButton")) {
            // getAsInt also accepts a numeric string, so both 1 and "1" keep the stop button
            // shown.
            setShowStopButton(1 == ctrlObj.get("showStopButton").getAsInt());
        }
        if (ctrlObj.has("showSeekBar")) {
            setShowSeekBar(1 == ctrlObj.get("showSeekBar").getAsInt());
        }
        if (ctrlObj.has("showElapsedTime")) {
            setShowElapsedTime(1 == ctrlObj.get("showElapsedTime").getAsInt());
        }
        // Runs on every JSON parse, so the keys it needs must be present even when the flags are
        // not.
        parseColorTheme(ctrlObj);
    }

    private void parseColorTheme(JsonObject ctrlObj) {
        // A new theme replaces any earlier one. Background and text colours are converted by
        // Config.jsonToAppColor from the backgroundColor and foregroundColor objects.
        colorTheme = new ControlTheme();
        colorTheme.setBackgroundColor(Config.jsonToAppColor(ctrlObj.getAsJsonObject("backgroundColor")));
        colorTheme.setTextColor(Config.jsonToAppColor(ctrlObj.getAsJsonObject("foregroundColor")));
        // transparentBackground is required: when it is absent, get() returns null and this line
        // throws. Only the integer 1 makes the theme translucent.
        colorTheme.setTranslucent(ctrlObj.get("transparentBackground").getAsInt() == 1);
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaFieldId() {
        return mediaFieldId;
    }

    public void setMediaFieldId(String mediaFieldId) {
        this.mediaFieldId = mediaFieldId;
    }

    public boolean isShowStopButton() {
        return showStopButton;
    }

    public void setShowStopButton(boolean showStopButton) {
        this.showStopButton = showStopButton;
    }

    public boolean isShowSeekBar() {
        return showSeekBar;
    }

    public void setShowSeekBar(boolean showSeekBar) {
        this.showSeekBar = showSeekBar;
    }

    public boolean isShowElapsedTime() {
        return showElapsedTime;
    }

    public void setShowElapsedTime(boolean showElapsedTime) {
        this.showElapsedTime = showElapsedTime;
    }

    public ControlTheme getColorTheme() {
        return colorTheme;
    }

    public void setColorTheme(ControlTheme colorTheme) {
        this.colorTheme = colorTheme;
    }
}
