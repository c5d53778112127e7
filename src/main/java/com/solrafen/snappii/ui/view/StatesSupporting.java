package com.solrafen.snappii.ui.view;

/**
 * Interface for view that need the ability to switch between some states depends on environment
 */
public interface StatesSupporting {

    /**
     * Set state of button
     *
     * @param state state of button
     */
    void setButtonState(ButtonState state);

    /**
     * Get current button state
     *
     * @return current button state
     */
    ButtonState getButtonState();

    /**
     * There are only two states, so implementers switch between these two and no others.
     */
    enum ButtonState {
        POSITIVE,
        NEGATIVE
    }
}
