/*
 * Records which overlay and controls a list cell shows, as four flags fixed at construction, with
 * shared presets for the usual modes. Instances have no setters and compare by value, so any state
 * built with the same flags equals the matching preset.
 */
package com.solrafen.snappii.ui.view.advanced.list;

final class CellViewState {

    public static final CellViewState NONE = new CellViewState(false, false, false, false);
    /**
     * Edit mode shows the overlay with the edit and delete controls, but no selection control.
     */
    public static final CellViewState EDIT = new CellViewState(true, false, true, true);
    public static final CellViewState SELECTION = new CellViewState(true, true, false, false);
    /**
     * The same as SELECTION, but without the overlay.
     */
    public static final CellViewState TRANSPARENT_SELECTION = new CellViewState(false, true, false, false);

    private boolean showOverlay = false;
    private boolean showSelectionControl = false;
    private boolean showEditControl = false;
    private boolean showDeleteControl = false;

    /**
     * Leaves all four flags false, so the result equals NONE.
     */
    public CellViewState () { }

    public CellViewState(boolean showOverlay, boolean showSelectionControl, boolean showEditControl, boolean showDeleteControl) {
        this.showOverlay = showOverlay;
        this.showSelectionControl = showSelectionControl;
        this.showEditControl = showEditControl;
        this.showDeleteControl = showDeleteControl;
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public boolean isShowSelectionControl() {
        return showSelectionControl;
    }

    public boolean isShowEditControl() {
        return showEditControl;
    }

    public boolean isShowDeleteControl() {
        return showDeleteControl;
    }

    /**
     * The instanceof test also rejects null, so equals(null) is false. Any other instance is equal
     * when all four flags match, whether or not it is the same object.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof CellViewState)
                && (obj == this
                || (((CellViewState)obj).showOverlay == showOverlay
                && ((CellViewState)obj).showDeleteControl == showDeleteControl
                && ((CellViewState)obj).showEditControl == showEditControl
                && ((CellViewState)obj).showSelectionControl == showSelectionControl));
    }
}
