/*
 * Dialog that takes a question's text and posts it through the requestor, which reports back
 * through an async handler. While the request runs, the inputs are disabled and the dialog cannot
 * be cancelled. On success it shows a toast, dismisses itself and runs the optional callback.
 * Blank text, no connection and request errors each re-enable the form so the user can try again.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddQuestionFragment extends DialogFragment implements View.OnClickListener {

	private EditText editText;
	private Button buttonYes, buttonNo;
	private NewSnappiiRequestor requestor;
	private Runnable callback;

	/**
	 * Empty constructor the framework uses when it recreates the fragment; requestor and callback
	 * are then null.
	 */
	public AddQuestionFragment() {
	}

	/**
	 * Neither value is put into the arguments, so both are lost if the system recreates the
	 * dialog.
	 */
	public AddQuestionFragment(NewSnappiiRequestor requestor, Runnable callback) {
		this.requestor = requestor;
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system, the dialog posts through the shared requestor, and no callback
		// runs.
		if (requestor == null) {
			requestor = NewSnappiiRequestor.getSharedInstance();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_question, container, false);
		editText = v.findViewById(R.id.question);
		buttonYes = v.findViewById(R.id.btnYes);
		buttonNo = v.findViewById(R.id.btnNo);

		getDialog().setTitle(Utils.getLocalString("addQuestionTitle", "Question"));
		buttonNo.setText(Utils.getLocalString("cancelButton", "Cancel"));
		buttonYes.setText(Utils.getLocalString("okButton", "OK"));
		
		buttonYes.setOnClickListener(this);
		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onClick(View view) {
		Utils.hideKeyboard(editText.getContext(), editText);
		// The form is frozen before the checks, so every branch below must either unfreeze it or
		// dismiss the dialog.
		setFreeze(true);

		// isBlank treats null, empty and whitespace-only text alike, so "   " shows the error
		// toast and nothing is sent.
		if (StringUtils.isBlank(editText.getText())) {
			showErrorAddQuestion();
		} else if (!Utils.isConnected()) {
			Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"), Toast.LENGTH_LONG).show();
			setFreeze(false);
		} else {
			try {
                requestor.addQuestion(editText.getText().toString(), new BaseAsyncHandler<CommunityQuestion>() {
                    @Override
                    public void onSuccess(CommunityQuestion result) {
                        // The reply may arrive after the fragment has left its activity, so each
                        // UI step is guarded.
                        Activity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(getActivity(), Utils.getLocalString("searchQuestionAddedTitle"), Toast.LENGTH_LONG).show();
                        }
                        // Allowing state loss lets the dialog close even if the reply comes after
                        // the activity has saved its state.
                        if (getFragmentManager() != null) {
                            dismissAllowingStateLoss();
                        }
                        if (callback != null) {
                            callback.run();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // As on success, nothing is shown once the fragment is detached.
                        if (getActivity() != null) {
                            showErrorAddQuestion();
                        }
                    }
                });
			} catch (Exception e) {
				// Catches only exceptions thrown while starting the request; failures after that
				// arrive through onError.
				showErrorAddQuestion();
			}
		}
	}

	private void showErrorAddQuestion() {
		Toast.makeText(getActivity(), Utils.getLocalString("searchAddResponseErrorTitle", "Error add response"), Toast.LENGTH_LONG).show();
		setFreeze(false);
	}

	/**
	 * Freezing disables the inputs and also blocks closing the dialog with back or an outside
	 * touch.
	 */
	private void setFreeze(boolean freeze) {
		setEnabled(!freeze);
		setCancelable(!freeze);
	}

	/**
	 * Touches the views created in onCreateView, so it can only be called after that has run.
	 */
	public void setEnabled(boolean enabled) {
		editText.setEnabled(enabled);
		buttonYes.setEnabled(enabled);
		buttonNo.setEnabled(enabled);
	}
}
