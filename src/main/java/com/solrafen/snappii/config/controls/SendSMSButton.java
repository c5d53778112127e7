/*
 * Holds the settings of a button that sends an SMS: a phone number and a message text, each paired
 * with a field id string. All four start as empty strings. The copy constructor copies the base
 * button state through SnappiiButton's copy, then these four fields.
 */
package com.solrafen.snappii.config.controls;

/**
 * Send SMS message from application.
 *
 */
public class SendSMSButton extends SnappiiButton {

    private static final String TAG = SendSMSButton.class.getName();

    private String phoneNumber = "";
    private String phoneFieldId = "";
    private String messageText = "";
    private String messageTextFieldId = "";

    public SendSMSButton(SnappiiButton button) {
        super(button);
    }

    public SendSMSButton(String controlId) {
        super();
        setControlId(controlId);
    }

    /**
     * The cast selects the SnappiiButton constructor; without it this(button) would call this same
     * constructor again, which Java rejects at compile time as a recursive constructor call.
     */
    public SendSMSButton(SendSMSButton button) {
        this((SnappiiButton) button);
        phoneNumber = button.phoneNumber;
        phoneFieldId = button.phoneFieldId;
        messageText = button.messageText;
        messageTextFieldId = button.messageTextFieldId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMessageTextFieldId() {
        return messageTextFieldId;
    }

    public void setMessageTextFieldId(String messageTextFieldId) {
        this.messageTextFieldId = messageTextFieldId;
    }

}
