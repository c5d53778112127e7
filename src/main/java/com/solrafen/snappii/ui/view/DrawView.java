/*
 * Hosts the drawing control by inflating a frame layout into itself and adding a DrawFragment for
 * the control into that layout's fragment container. It keeps only the control id and frame. The
 * value and listener methods do nothing, and getValue always returns null.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.solrafen.snappii.R;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.fragments.DrawFragment;
import com.solrafen.snappii.values.SValue;

/**
 * This class is the main class for displaying the drawing control.
 */
public class DrawView extends RelativeLayout implements SView {
	private DrawFragment drawFragment;

	@SuppressWarnings("unused")
	private Activity activity;

	@SuppressWarnings("unused")
	private static final String TAG = DrawView.class.getName();

	private String controlId;
	private SnappiiFrame frame;

	public DrawView(Context context, SnappiiButton snappiiButton) {
		super(context);
		this.controlId = snappiiButton.getControlId();
		this.frame = snappiiButton.getFrame();

		// The context must be an Activity, since otherwise the cast fails; its inflater and
		// fragment manager are used below.
		this.activity = (Activity) context;
		this.activity.getLayoutInflater().inflate(R.layout.frame_layout, this,
				true);
		drawFragment = new DrawFragment();
		drawFragment.setControlId(this.controlId);
		// commit is asynchronous, so the fragment attaches after the constructor returns.
		this.activity.getFragmentManager().beginTransaction()
				.add(R.id.fragment_container, drawFragment).commit();

	}

	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public SValue getValue() {
		return null;
	}

	@Override
	public void setValue(SValue value) {

	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String id) {
		this.controlId = id;
	}

	@Override
	public void setSViewListener(SViewListener listener) {

	}

}
