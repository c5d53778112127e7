package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.google.gson.JsonElement;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base Snappii Control which represents simple button.<br/>
 * Snappii control can contain another controls inside(pages).
 */
public class SnappiiButton {

    /**
     * Display mode of a control; every control starts as BUTTON.
     */
    public enum ControlView {
        TAB,
        BUTTON,
        DETAIL_VIEW
    }

    private static final String TAG = SnappiiButton.class.getSimpleName();

    // controls configuration
    private SnappiiFrame frame;
    private String title = "";
    private String label = "";
    private String imageUrl = "";
    private boolean roundCorners;
    /**
     * May be null; getControlId maps null to "" for readers.
     */
    private String controlId;
    private String tableInputId;
    private String customFontName;
    private String customFontStyle;
    private String name;
    private UserTypeSettings allowedUserTypes;
    private ControlType controlType;
    private String controlTypeConfig;
    private AdSettings adSettings;
    private Formula viewingFormula;
    private Formula enablingFormula;
    private ControlView controlView = ControlView.BUTTON;
    /**
     * Child controls; null until setControls or setControl runs, and getPages treats null as no
     * pages.
     */
    private List<SnappiiButton> controls;
    /**
     * Set only by setControl and never cleared here; it turns off sharing and enables
     * getWrappedControl.
     */
    private boolean isControlContainer = false;
    private boolean isAutoMoveIfHidden = false;
    private boolean isSharingEnabled;//By default controls are not shareable
    private String linkedControlId;

    public SnappiiButton() {
    }

    /**
     * Shallow copy: frame, formulas, settings and other references are shared. The children, the
     * container flag, auto-move and sharing flags are not copied, so the copy starts with no
     * children and sharing off.
     */
    public SnappiiButton(SnappiiButton button) {
        frame = button.frame;
        title = button.title;
        label = button.label;
        imageUrl = button.imageUrl;
        roundCorners = button.roundCorners;
        controlId = button.controlId;
        tableInputId = button.tableInputId;
        customFontName = button.customFontName;
        customFontStyle = button.customFontStyle;
        name = button.name;
        allowedUserTypes = button.allowedUserTypes;
        controlType = button.controlType;
        controlTypeConfig = button.controlTypeConfig;
        adSettings = button.adSettings;
        controlView = button.controlView;
        viewingFormula = button.viewingFormula;
        enablingFormula = button.enablingFormula;
        linkedControlId = button.linkedControlId;
    }

    /**
     * Sets new button location on layer.
     *
     * @param frame new button location.
     */
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * Returns current button position on layer.
     *
     * @return frame.
     */
    public SnappiiFrame getFrame() {
        return frame;
    }

    /**
     * Sets button icon image url.
     *
     * @param imageUrl new button icon url.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Returns current icon url for button.
     *
     * @return icon url.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Sets button title.
     *
     * @param title new title for button.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns current title for button.
     *
     * @return button title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets this button to be round.
     *
     * @param isRound true to make button round, false otherwise.
     */
    public void setRoundCorners(boolean isRound) {
        roundCorners = isRound;
    }

    /**
     * Checks whether button is round.
     *
     * @return true if it is round, false otherwise.
     * @see #setRoundCorners(boolean)
     */
    public boolean isRoundCorners() {
        return roundCorners;
    }

    /**
     * @see #controlId
     */
    public String getControlId() {
        // Only the returned value is mapped; the stored field stays null.
        return controlId != null ? controlId : "";
    }

    /**
     * @see #controlId
     */
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Initializes controlId from the JsonElement. If controlId is empty
     * another one is generated and ERROR message is logged.
     *
     * @param joControlId controlId from config
     */
    public void setControlIdFromJson(JsonElement joControlId) {
        // A missing or blank id, empty or only whitespace, is replaced with Utils.guid() so every
        // control still has an id; the error log marks the bad config.
        if (joControlId == null || StringUtils.isBlank(joControlId.getAsString())) {
            controlId = Utils.guid();
            Log.e(TAG, "controlId in config is empty. Generated controlId is: " + controlId);
        } else {
            controlId = joControlId.getAsString();
        }
    }

    /**
     * Sets custom font name.
     *
     * @param customFontName new font name.
     */
    public void setCustomFontName(String customFontName) {
        this.customFontName = customFontName;
    }

    /**
     * Returns custom font name.
     *
     * @return font name.
     * @see #setCustomFontName(String)
     */
    public String getCustomFontName() {
        return customFontName;
    }

    /**
     * Returns current custom font style.
     *
     * @return custom font style.
     * @see #setCustomFontStyle(String)
     */
    public String getCustomFontStyle() {
        return customFontStyle;
    }

    /**
     * Sets custom font style for title of button.
     *
     * @param customFontStyle new font style.
     */
    public void setCustomFontStyle(String customFontStyle) {
        this.customFontStyle = customFontStyle;
    }

    /**
     * @see #name
     */
    public String getName() {
        return name;
    }

    /**
     * @see #name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @see #allowedUserTypes
     */
    public UserTypeSettings getAllowedUserTypes() {
        return allowedUserTypes;
    }

    /**
     * @see #allowedUserTypes
     */
    public void setAllowedUserTypes(UserTypeSettings allowedUserTypes) {
        this.allowedUserTypes = allowedUserTypes;
    }

    /**
     * @see #controlType
     */
    public ControlType getControlType() {
        return controlType;
    }

    /**
     * @see #controlType
     */
    public void setControlType(ControlType controlType) {
        this.controlType = controlType;

        // full screen controls get an explicit frame placed at the top left corner
        if (ControlType.FULL_SCREEN.equals(controlType)) {
            // Any frame set earlier is replaced, so for FULL_SCREEN a custom frame must be set
            // after the type. Other types leave the frame as it is, and changing the type away
            // from FULL_SCREEN keeps this frame.
            SnappiiFrame controlFrame = new SnappiiFrame(-1.0, -1.0);
            controlFrame.setTop(0.0);
            controlFrame.setLeft(0.0);
            setFrame(controlFrame);
        }
    }

    /**
     * @see #controls
     */
    public List<SnappiiButton> getControls() {
        return controls;
    }

    /**
     * @see #controls
     */
    public void setControls(List<SnappiiButton> controls) {
        // Does not touch the container flag; only setControl sets it.
        this.controls = controls;
    }


    /**
     * Wrap the control into the container.
     *
     * @param button control to wrap
     */
    public void setControl(SnappiiButton button) {
        // Replaces any existing children with a fresh one-item list and marks this as a container,
        // which disables sharing.
        List<SnappiiButton> items = new ArrayList<>();
        items.add(button);
        this.controls = items;
        isControlContainer = true;
    }

    /**
     * Returns all child controls as a single page.
     *
     * @return pages for fullscreen control
     */
    public List<List<SnappiiButton>> getPages() {
        // The page is the controls list itself, not a copy; with no controls the result is an
        // empty list rather than null.
        List<List<SnappiiButton>> res = new ArrayList<>();
        if (controls != null) {
            res.add(controls);
        }
        return res;
    }

    /**
     * Returns all child controls as a single page, regardless of the mode.
     *
     * @param mode - mode
     * @return pages for fullscreen control
     */
    public List<List<SnappiiButton>> getPages(int mode) {
        // The mode is ignored, so the result matches getPages().
        return getPages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + ": controlType=" + controlType + ", name='" + name + "'";
    }

    /**
     * @see #adSettings
     */
    public AdSettings getAdSettings() {
        return adSettings;
    }

    /**
     * @see #adSettings
     */
    public void setAdSettings(AdSettings adSettings) {
        this.adSettings = adSettings;
    }

    /**
     * @see #controlTypeConfig
     */
    public String getControlTypeConfig() {
        return controlTypeConfig;
    }

    /**
     * @see #controlTypeConfig
     */
    public void setControlTypeConfig(String controlTypeConfig) {
        this.controlTypeConfig = controlTypeConfig;
    }

    /**
     * Returns the label of the control.
     *
     * @return current control label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Defines the label of the control.
     *
     * @param label new label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @see #controlView
     */
    public ControlView getControlView() {
        return controlView;
    }

    /**
     * @see #controlView
     */
    public void setControlView(ControlView controlView) {
        this.controlView = controlView;
    }

    /**
     * @see #enablingFormula
     */
    public Formula getEnablingFormula() {
        return enablingFormula;
    }

    /**
     * @see #enablingFormula
     */
    public void setEnablingFormula(Formula enablingFormula) {
        this.enablingFormula = enablingFormula;
    }

    /**
     * @see #viewingFormula
     */
    public Formula getViewingFormula() {
        return viewingFormula;
    }

    /**
     * @see #viewingFormula
     */
    public void setViewingFormula(Formula viewingFormula) {
        this.viewingFormula = viewingFormula;
    }

    /**
     * @see #tableInputId
     */
    public String getTableInputId() {
        return tableInputId;
    }

    /**
     * @see #tableInputId
     */
    public void setTableInputId(String tableInputId) {
        this.tableInputId = tableInputId;
    }

    /**
     * By default controls are not shareable.
     */
    public void setSharingEnabled(boolean isSharingEnabled) {
        this.isSharingEnabled = isSharingEnabled;
    }

    /**
     * Control containers are never shareable.
     */
    public boolean isSharingEnabled() {
        return isControlContainer ? false : isSharingEnabled;
    }

    public boolean isAutoMoveIfHidden() {
        return isAutoMoveIfHidden;
    }

    public void setAutoMoveIfHidden(boolean isAutoMoveIfHidden) {
        this.isAutoMoveIfHidden = isAutoMoveIfHidden;
    }

    public boolean isControlContainer() {
        return isControlContainer;
    }

    /**
     * Return wrapped control
     *
     * @return the single wrapped control, or null if this is not a container of one control
     */
    public SnappiiButton getWrappedControl() {
        // A container whose list was later replaced through setControls with zero or several items
        // also returns null.
        if (isControlContainer && controls != null && controls.size() == 1) {
            return controls.get(0);
        } else {
            return null;
        }
    }

    public String getLinkedControlId() {
        return linkedControlId;
    }

    public void setLinkedControlId(String linkedControlId) {
        this.linkedControlId = linkedControlId;
    }
}
