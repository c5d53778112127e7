/*
 * Shows a non-cancelable progress dialog with a text label and either a spinning bar or a 0–100
 * progress bar. Each setter stores its value in a field and pushes it to the views only after
 * onCreateDialog has inflated the layout and set isCreated. Values set before the dialog is built
 * are therefore replayed when it is created. Callers normally get an instance through the static
 * show method.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrafen.snappii.R;

public class CustomProgressDialog extends DialogFragment {

	private boolean isIntermediate;
	private String label;
	private int progressPercentage;
	/**
	 * Stays false until the views exist, and the setters read it so they don't touch null view
	 * fields.
	 */
	private boolean isCreated = false;

	private TextView labelView;
	private ProgressBar intermediateprogressBar;
	private ProgressBar nonintermediateprogressBar;

	/**
	 * Label and mode are stored before show, so they are waiting in the fields when onCreateDialog
	 * runs after the fragment transaction.
	 */
	public static CustomProgressDialog show(Activity activity, String label, boolean isIntermediate) {
		CustomProgressDialog dialog = new CustomProgressDialog();
		dialog.setLabel(label);
		dialog.setIntermediate(isIntermediate);
		dialog.setCancelable(false);

		dialog.show(activity.getFragmentManager(), dialog.getClass().getSimpleName());
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.custom_progress_dialog, null);
		labelView = (TextView) view.findViewById(R.id.label);

		nonintermediateprogressBar = (ProgressBar) view.findViewById(R.id.nonintermediate_progress_bar);
		// With a max of 100, setProgressPercentage(45) fills 45 percent of the bar.
		nonintermediateprogressBar.setMax(100);

		intermediateprogressBar = (ProgressBar) view.findViewById(R.id.intermediate_progress_bar);

		// Must be set before the replay below; otherwise the setters would only store the values
		// and the new views would stay blank.
		isCreated = true;

		// to fill field
		setLabel(label);
		setIntermediate(isIntermediate);
		setProgressPercentage(progressPercentage);

		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).setCancelable(false).create();

		return dialog;
	}

	public boolean isIntermediate() {
		return isIntermediate;
	}

	/**
	 * Exactly one bar is visible afterwards, and INVISIBLE keeps the hidden bar's layout space.
	 */
	public void setIntermediate(boolean isIntermediate) {
		this.isIntermediate = isIntermediate;
		if (isCreated) {
			if (isIntermediate) {
				intermediateprogressBar.setVisibility(View.VISIBLE);
				nonintermediateprogressBar.setVisibility(View.INVISIBLE);
			} else {
				intermediateprogressBar.setVisibility(View.INVISIBLE);
				nonintermediateprogressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setLabel(String label) {
		this.label = label;
		if (isCreated) {
			labelView.setText(label);
		}
	}

	public void setProgressPercentage(int progressPercentage) {
		this.progressPercentage = progressPercentage;
		if (isCreated) {
			nonintermediateprogressBar.setProgress(progressPercentage);
		}
	}
}
