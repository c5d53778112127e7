/*
 * Holds the settings of a scanner detail control: a QR code image URL, the QR code content, and
 * whether to use the front camera. The two strings start as null rather than empty, and the camera
 * flag starts false. The copy constructor copies only the base button state.
 */
package com.solrafen.snappii.config.controls;

/**
 * Control to represent 2d scanner
 *
 */
public class ScannerDetailControl extends SnappiiButton {

    private String qrCodeImageUrl;
    private String qrCodeContent;
	private boolean useFrontCamera;

	public ScannerDetailControl(SnappiiButton button) {
        super(button);
    }

    public ScannerDetailControl(String controlId) {
        super();
        setControlId(controlId);
    }

    public String getQrCodeImageUrl() {
        return qrCodeImageUrl;
    }

    public void setQrCodeImageUrl(String qrCodeImageUrl) {
        this.qrCodeImageUrl = qrCodeImageUrl;
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

	public void setUseFrontCamera(boolean useFrontCamera) {
		this.useFrontCamera = useFrontCamera;
	}

	public boolean isUseFrontCamera() {
		return useFrontCamera;
	}
	
}
