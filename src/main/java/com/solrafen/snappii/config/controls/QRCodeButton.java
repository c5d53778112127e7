/*
 * A SnappiiButton that carries an image URL, content text and a flag for using the front camera,
 * each read and set through plain accessors.
 */
package com.solrafen.snappii.config.controls;

public class QRCodeButton extends SnappiiButton {
	
	private static final String TAG = QRCodeButton.class.getName();
	
	/**
	 * Both strings default to "" rather than null.
	 */
	private String qrCodeImageUrl = "";
	private String qrCodeContent = "";
	/**
	 * Defaults to false unless a caller turns it on.
	 */
	private boolean useFrontCamera = false;
	
	public QRCodeButton(SnappiiButton ctrl) {
		super(ctrl);
	}

    public QRCodeButton(String id) {
        setControlId(id);
    }
	
	public void setQrCodeImageUrl(String qrCodeImageUrl) {
		this.qrCodeImageUrl = qrCodeImageUrl;
	}
	
	public String getQrCodeImageUrl() {
		return qrCodeImageUrl;
	}
	
	public void setQrCodeContent(String qrCodeContent) {
		this.qrCodeContent = qrCodeContent;
	}
	
	public String getQrCodeContent() {
		return qrCodeContent;
	}
	
	public void setUseFrontCamera(boolean useFrontCamera) {
		this.useFrontCamera = useFrontCamera;
	}
	
	public boolean isUseFrontCamera() {
		return useFrontCamera;
	}

}
