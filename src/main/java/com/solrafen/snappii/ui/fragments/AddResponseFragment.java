/*
 * Dialog that takes a response to one community question and posts it, with the question id,
 * through the requestor's async call. While the request runs, the inputs are disabled and the
 * dialog cannot be cancelled. On success it shows a toast, runs the optional callback and then
 * dismisses itself. Blank text, no connection and request errors each re-enable the form.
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
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddResponseFragment extends DialogFragment implements View.OnClickListener {

	private EditText editText;
	private Button buttonYes, buttonNo;
	private NewSnappiiRequestor requestor;
	/**
	 * Set by the constructor but also stored in the arguments, and onCreate always reloads it from
	 * there.
	 */
	private int questionId;
	private Runnable callback;

	/**
	 * Empty constructor the framework uses on recreation; only the question id survives then,
	 * through the arguments.
	 */
	public AddResponseFragment() {
	}

	public AddResponseFragment(NewSnappiiRequestor requestor, int questionId, Runnable callback) {
		this.requestor = requestor;
		this.questionId = questionId;
		this.callback = callback;
		// Only the question id goes into the arguments; the requestor and callback are not saved.
		Bundle arguments = new Bundle();
		arguments.putInt("questionId", questionId);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system, the dialog keeps only its arguments: it then posts through the
		// shared requestor, and no callback runs.
		questionId = getArguments().getInt("questionId");
		if (requestor == null) {
			requestor = NewSnappiiRequestor.getSharedInstance();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout to use as dialog or embedded fragment
		View v = inflater.inflate(R.layout.add_question, container, false);
		// Uses the same layout and view ids as the question dialog, with its own title.
		editText = v.findViewById(R.id.question);
		buttonYes = v.findViewById(R.id.btnYes);
		buttonNo = v.findViewById(R.id.btnNo);
		getDialog().setTitle(Utils.getLocalString("addResponseTitle", "Response"));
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
		// The form is frozen before validation, so every branch below has to unfreeze it or
		// dismiss the dialog.
		setFreeze(true);

		// Whitespace-only text counts as blank and is rejected without a request.
		if (StringUtils.isBlank(editText.getText())) {
			showErrorAddResponse();
		} else if (!Utils.isConnected()) {
			Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"), Toast.LENGTH_LONG).show();
			setFreeze(false);
		} else {
			try {
				// Sends the text for the stored question id; the handler below runs when the
				// request completes.
				requestor.addResponse(questionId, editText.getText().toString(), new BaseAsyncHandler<CommunityResponse>() {
                    @Override
                    public void onSuccess(CommunityResponse result) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(activity, "Response added", Toast.LENGTH_LONG).show();
                        }
                        // Here the callback runs before the dismissal, the reverse of the order in
                        // the question dialog.
                        if (callback != null) {
                            callback.run();
                        }
                        // State loss is allowed because the reply can arrive after the activity
                        // has saved its state.
                        if (getFragmentManager() != null) {
                            dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // As on success, nothing is shown once the fragment is detached.
                        if (getActivity() != null) {
                            showErrorAddResponse();
                        }
                    }
                });

			} catch (Exception e) {
				// Catches only exceptions thrown while starting the request; later failures come
				// through onError.
				showErrorAddResponse();
			}
		}
	}

	private void showErrorAddResponse() {
		Toast.makeText(getActivity(), Utils.getLocalString("searchAddResponseErrorTitle", "Error add response"), Toast.LENGTH_LONG).show();
		setFreeze(false);
	}

	/**
	 * Freezing disables the inputs and blocks cancelling the dialog with back or an outside touch.
	 */
	private void setFreeze(boolean freeze) {
		setEnabled(!freeze);
		setCancelable(!freeze);
	}

	public void setEnabled(boolean enabled) {
		editText.setEnabled(enabled);
		buttonYes.setEnabled(enabled);
		buttonNo.setEnabled(enabled);
	}
}
