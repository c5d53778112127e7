package com.solrafen.snappii.ui.view;

import android.graphics.Color;
import android.os.Bundle;

import java.io.Serializable;

@SuppressWarnings("UnusedDeclaration")

/**
 * A Bundle like wrapper designed to keep instance states.
 * Use {@link StateBundle#wrap(android.os.Bundle)} to create new instance.
 */
public class StateBundle {

    private static final String TAG = StateBundle.class.getSimpleName();
    /**
     * Constants
     */
    private static final String SCROLL_POSITION_POSTFIX = "_scroll_position";
    private static final String SCROLL_Y_POSTFIX = "_scroll_y";
    private static final String CURRENT_PAGE_POSTFIX = "_current_page";
    private static final String HAS_USER_INPUT_POSTFIX = "_has_user_input";
    private static final String MAP_STATE_POSTFIX = "_map_state";
    private static final String PDF_FORM_STATE_POSTFIX = "_pdf_form_state";

    private static final String DRAW_INPUT_COLOR = "_color";
    private static final String DRAW_INPUT_BRUSH_SIZE = "_brush_size";

    /**
     * A cached bundle that StateBundle proxies
     */
    private Bundle bundle = new Bundle();

    /**
     * Creates a wrapped {@link StateBundle} around given bundle
     *
     * @param bundle original bundle or null
     * @return StateBundle instance that wraps given bundle
     */
    public static StateBundle wrap(Bundle bundle) {
        StateBundle formStateBundle = new StateBundle();
        // A null bundle becomes a new empty one, so every getter returns its default and isEmpty()
        // is true.
        formStateBundle.setBundle(bundle == null ? new Bundle() : bundle);
        return formStateBundle;
    }

    /**
     * All controls share one bundle, so keys are controlId plus a postfix. For example, "map1"
     * gives "map1_scroll_position", and a null id gives "null_scroll_position".
     */
    private String composeKey(String controlId, String postfix) {
        return controlId + postfix;
    }

    /**
     * Sets bundle object that is used for proxing
     *
     * @param bundle bundle to proxy
     */
    public void setBundle(Bundle bundle) {
        // Keeps the given bundle itself, so every setter writes straight into it. A null bundle
        // would make later calls throw.
        this.bundle = bundle;
    }

    /**
     * Stores scroll position for control in a bundle.
     *
     * @param controlId  ID of the control
     * @param lastscroll Position of scroll bar
     */
    public void setScrollPosition(String controlId, int lastscroll) {
        bundle.putInt(composeKey(controlId, SCROLL_POSITION_POSTFIX), lastscroll);
    }

    /**
     * Gets scroll position for control from a bundle
     *
     * @param controlId ID of the control
     * @return Position of scroll bar
     */
    public int getScrollPosition(String controlId) {
        // 0 when nothing has been stored.
        return bundle.getInt(composeKey(controlId, SCROLL_POSITION_POSTFIX), 0);
    }

    /**
     * Stores scroll "Y" for control in a bundle.
     *
     * @param controlId ID of the control
     * @param y         value Position of scroll Y
     */
    public void setScrollY(String controlId, int y) {
        bundle.putInt(composeKey(controlId, SCROLL_Y_POSTFIX), y);
    }

    /**
     * Gets scroll Y for control from a bundle
     *
     * @param controlId ID of the control
     * @return Y Position of scroll bar
     */
    public int getScrollY(String controlId) {
        return bundle.getInt(composeKey(controlId, SCROLL_Y_POSTFIX), 0);
    }

    /**
     * Stores current page for control in a bundle.
     *
     * @param controlId ID of the control
     * @param page      Current page
     */
    public void setCurrentPage(String controlId, int page) {
        bundle.putInt(composeKey(controlId, CURRENT_PAGE_POSTFIX), page);
    }

    /**
     * Gets current page for control from a bundle
     *
     * @param controlId ID of the control
     * @return Current page
     */
    public int getCurrentPage(String controlId) {
        return bundle.getInt(composeKey(controlId, CURRENT_PAGE_POSTFIX), 0);
    }

    /**
     * Stores "hasUserInput" state for control in a bundle.
     *
     * @param controlId    ID of the control
     * @param hasUserInput Current state value
     */
    public void setHasUserInput(String controlId, boolean hasUserInput) {
        bundle.putBoolean(composeKey(controlId, HAS_USER_INPUT_POSTFIX), hasUserInput);
    }

    /**
     * Gets hasUserInput state for control from a bundle
     *
     * @param controlId ID of the control
     * @return Current state value
     */
    public boolean getHasUserInput(String controlId) {
        // false when nothing has been stored.
        return bundle.getBoolean(composeKey(controlId, HAS_USER_INPUT_POSTFIX), false);
    }

    /**
     * Stores draw input color parameter for control in a bundle.
     *
     * @param controlId ID of the control
     * @param color     drawn input color
     */
    public void setDrawInputColor(String controlId, int color) {
        bundle.putInt(composeKey(controlId, DRAW_INPUT_COLOR), color);
    }

    /**
     * Gets draw input color parameter for control from a bundle
     *
     * @param controlId ID of the control
     * @return drawn input color
     */
    public int getDrawInputColor(String controlId) {
        // The default matches SignView's default brush color, black.
        return bundle.getInt(composeKey(controlId, DRAW_INPUT_COLOR), Color.BLACK);
    }

    /**
     * Stores draw input brush size parameter for control in a bundle.
     *
     * @param controlId ID of the control
     * @param size      drawn input brush size
     */
    public void setDrawInputBrushSize(String controlId, float size) {
        bundle.putFloat(composeKey(controlId, DRAW_INPUT_BRUSH_SIZE), size);
    }

    /**
     * Gets draw input brush size parameter for control from a bundle
     *
     * @param controlId ID of the control
     * @return brush size
     */
    public float getDrawInputBrushSize(String controlId) {
        // The default 10 matches SignView's default stroke width.
        return bundle.getFloat(composeKey(controlId, DRAW_INPUT_BRUSH_SIZE), 10);
    }

    /**
     * Stores state object for map control
     *
     * @param controlId ID of the control
     * @param size      map state object
     */
    public void setMapState(String controlId, Serializable size) {
        // The value passed as size is what gets stored as the map state.
        bundle.putSerializable(composeKey(controlId, MAP_STATE_POSTFIX), size);
    }

    /**
     * Gets map state data object for control from a bundle
     *
     * @param controlId ID of the control
     * @return map state object
     */
    public Serializable getMapState(String controlId) {
        // null when nothing has been stored; the caller casts the result.
        return bundle.getSerializable(composeKey(controlId, MAP_STATE_POSTFIX));
    }

    /**
     * Stores state object for pdf form control
     *
     * @param controlId ID of the control
     * @param state     form filling state
     */
    public void setPdfFormState(String controlId, Serializable state) {
        bundle.putSerializable(composeKey(controlId, PDF_FORM_STATE_POSTFIX), state);
    }

    /**
     * Gets data object for control from a bundle
     *
     * @param controlId ID of the control
     * @return state object
     */
    public Serializable getPdfFormState(String controlId) {
        return bundle.getSerializable(composeKey(controlId, PDF_FORM_STATE_POSTFIX));
    }

    /**
     * Gets bundle state
     *
     * @return whether the bundle is empty
     */
    public boolean isEmpty() {
        // true for a wrapped null or a fresh bundle; any stored value makes it false.
        return bundle.isEmpty();
    }

}
