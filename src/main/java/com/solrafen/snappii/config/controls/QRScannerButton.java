/*
 * A SnappiiButton holding four boolean flags: show a scan button, load a list, hide actions, and
 * use the front camera. Each is set and read through its own accessor.
 */
package com.solrafen.snappii.config.controls;

public class QRScannerButton extends SnappiiButton {
	
	private static final String TAG = QRScannerButton.class.getName();
	
	/**
	 * The first three flags default to false implicitly; useFrontCamera is set to false
	 * explicitly.
	 */
	private boolean showScanButton;
	private boolean loadQRCodeList;
	private boolean notShowActions;
	private boolean useFrontCamera = false;
	
	public QRScannerButton(SnappiiButton ctrl) {
		super(ctrl);
	}

    public QRScannerButton(String id) {
        setControlId(id);
    }
	
	public void setShowScanButton(boolean showScanButton) {
		this.showScanButton = showScanButton;
	}

	/**
	 * This getter uses a get prefix, while isUseFrontCamera uses is.
	 */
	public boolean getShowScanButton() {
		return showScanButton;
	}
	
	/**
	 * Writes loadQRCodeList; the matching reader is getLoadQRCodeLeft below.
	 */
	public void setLoadQRCodeList(boolean loadQRCodeLeft) {
		this.loadQRCodeList = loadQRCodeLeft;
	}
	
	/**
	 * Returns the value stored by setLoadQRCodeList.
	 */
	public boolean getLoadQRCodeLeft() {
		return loadQRCodeList;
	}
	
	public void setNotShowActions(boolean notShowActions) {
		this.notShowActions = notShowActions;
	}
	
	/**
	 * When true, this flag asks for actions to be hidden; it defaults to false.
	 */
	public boolean getNotShowActions() {
		return notShowActions;
	}
	
	public void setUseFrontCamera(boolean useFrontCamera) {
		this.useFrontCamera = useFrontCamera;
	}
	
	public boolean isUseFrontCamera() {
		return useFrontCamera;
	}

}
