/*
 * Stores a phone number and the id of a related field, both empty strings by default, on top of
 * the base button data.
 */
package com.solrafen.snappii.config.controls;

public class CallButton extends SnappiiButton {
	private static final String TAG = CallButton.class.getName();

	private String phoneNumber = "";
    private String phoneFieldId = "";
    
    public CallButton(SnappiiButton button){
        super(button);
    }

	public CallButton(String controlId) {
		setControlId(controlId);
	}

    /**
     * Copies the base data through the SnappiiButton constructor, then both phone fields; the copy
     * shares the immutable strings.
     */
    public CallButton(CallButton button){
        this((SnappiiButton) button);
        this.phoneNumber = button.phoneNumber;
        this.phoneFieldId = button.phoneFieldId;
    }
    
    public void setPhoneNumber(String phoneNumber){
    	this.phoneNumber = phoneNumber;
    }
    
    public String getPhoneNumber(){
    	return phoneNumber;
    }
    
    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }
    
    public String getPhoneFieldId() {
        return phoneFieldId;
    }
    
}
