/*
 * Sets the contract the form views share: each holds a control id, a layout frame and a typed
 * SValue, and can take an SViewListener.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SValue;

public interface SView<T extends SValue> {

	String getControlId();

	void setControlId(String controlId);

	SnappiiFrame getFrame();

	void setFrame(SnappiiFrame frame);

	T getValue();

	void setValue(T value);

	void setSViewListener(SViewListener svlistner);

}
