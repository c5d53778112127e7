/*
 * Shows a start or stop state for the geotracking tied to its control id. createView chooses a
 * text or image button from the control type and stores the configuration. With autorun enabled,
 * it hands off to TrackingButtonListener.startQuiet; otherwise refresh reads whether tracking
 * services are running and sets the state. setButtonState maps NEGATIVE to the stop label and
 * image and any other state to the start ones.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.service.geotracking.GeotrackingManager;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.TrackingButtonListener;
import com.solrafen.snappii.values.SValue;

public class STrackingButtonView extends SCustomButtonView implements Refreshable, StatesSupporting {

    protected String controlId;
    private TrackingButton trackingButton;
    private ButtonState buttonState;

    /**
     * Image buttons use the app's default theme, while text buttons are built with a theme taken
     * from their control.
     */
    public STrackingButtonView(Context context, ButtonType imageButton) {
        this(context, imageButton, ButtonTheme.getAppDefaultButtonTheme());
    }

    public STrackingButtonView(Context context, ButtonType type, ButtonTheme theme) {
        super(context);
        init(type, theme);
    }

    /**
     * Any control type other than BUTTON_TEXT or BUTTON_IMAGE throws IllegalArgumentException.
     * trackingButton is assigned before refresh runs, because setButtonState reads it.
     */
    public static STrackingButtonView createView(Context context, TrackingButton button) {
        ControlType buttonType = button.getControlType();
        STrackingButtonView trackingButtonView;
        switch (buttonType) {
            case BUTTON_TEXT:
                trackingButtonView = new STrackingButtonView(context, ButtonType.TEXT_BUTTON, ButtonTheme.getButtonThemeForControl(button));
                break;
            case BUTTON_IMAGE:
                trackingButtonView = new STrackingButtonView(context, ButtonType.IMAGE_BUTTON);
                break;
            default:
                throw new IllegalArgumentException("Invalid type of control: " + button.getControlType().toString());
        }

        trackingButtonView.trackingButton = button;
        trackingButtonView.setFrame(button.getFrame());
        trackingButtonView.setControlId(button.getControlId());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        trackingButtonView.setLayoutParams(layoutParams);

        // With autorun enabled, this method does not call refresh.
        if (button.isEnableAutorun()){
            TrackingButtonListener listener = new TrackingButtonListener(context, null, trackingButtonView, button);
            listener.startQuiet();
        } else {
            trackingButtonView.refresh();
        }

        return trackingButtonView;

    }

    @Override
    public ButtonState getButtonState() {
        return buttonState;
    }

    /**
     * A null state falls into the start branch, just like POSITIVE. Text buttons only get the
     * label. Image buttons get the icon, and any linked label view gets the label by changing its
     * value and setting it back.
     */
    @Override
    public void setButtonState(ButtonState buttonState) {
        this.buttonState = buttonState;
        String buttonImage;
        if(buttonState == ButtonState.NEGATIVE) {
            buttonImage = trackingButton.getStopImage();
        } else {
            buttonImage = trackingButton.getStartImage();
        }
        String label;
        if(buttonState == ButtonState.NEGATIVE) {
            label = trackingButton.getStopLabel();
        } else {
            label = trackingButton.getStartLabel();
        }
        switch (trackingButton.getControlType()) {
            case BUTTON_TEXT:
                setText(label);
                break;
            case BUTTON_IMAGE:
                setIcon(buttonImage);
                SView sView = getLinkedLabel();
                if(sView != null) {
                    SValue value = sView.getValue();
                    value.setTextValue(label);
                    sView.setValue(value);
                }
                break;
        }
    }

    /**
     * Running services map to NEGATIVE (the stop visuals) and stopped services to POSITIVE.
     */
    public void refresh() {
        boolean running = GeotrackingManager.checkTrackingServicesAreRunning(getContext(), trackingButton.getControlId());
        setButtonState(running ? ButtonState.NEGATIVE : ButtonState.POSITIVE);
    }
}
