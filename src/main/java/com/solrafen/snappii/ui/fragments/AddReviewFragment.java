/*
 * Dialog that takes a star rating and review text for a business and sends them, with the user id
 * and the business's first address, through the requestor. The request is a direct call from the
 * click handler that returns a response string, which JsonResponseParser checks for success. On
 * success the optional callback runs and the dialog closes. On failure a toast is shown and the
 * form is re-enabled for another try.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddReviewFragment extends DialogFragment implements View.OnClickListener {

	private TextView reviewLabel, rateLabel;
	private EditText reviewText;
	private RatingBar ratingBar;
	private Button addReviewButton;
	private NewSnappiiRequestor requestor;
	/**
	 * Stored in the arguments as well, and onCreate always reloads it from there.
	 */
	private Business business;
	private Runnable callback;

	public AddReviewFragment() {
	}

	public AddReviewFragment(NewSnappiiRequestor requestor, Business business, Runnable callback) {
		this.requestor = requestor;
		this.business = business;
		this.callback = callback;
		Bundle arguments = new Bundle();
		// The business goes into the arguments so a recreated dialog still has it; the requestor
		// and callback do not.
		arguments.putSerializable("business", business);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system, the dialog keeps only its arguments: it then sends through the
		// shared requestor, and no callback runs.
		business = (Business) getArguments().getSerializable("business");
		if (requestor == null) {
			requestor = NewSnappiiRequestor.getSharedInstance();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_review_layout, container, false);

		ratingBar = view.findViewById(R.id.review_rating);
		reviewText = view.findViewById(R.id.review_text);
		addReviewButton = view.findViewById(R.id.review_add_button);
		reviewLabel = view.findViewById(R.id.review_write_review_label);
		rateLabel = view.findViewById(R.id.review_rate_label);

		getDialog().setTitle(Utils.getLocalString("addReviewTitle", "Add a Review"));
		rateLabel.setText(Utils.getLocalString("addRateHeader", "Rate"));
		reviewLabel.setText(Utils.getLocalString("writeReviewHeader", "Write a review"));
		addReviewButton.setText(Utils.getLocalString("addReviewButton", "Add Review"));

		addReviewButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		Utils.hideKeyboard(reviewText.getContext(), reviewText);
		// The form is frozen first, so every branch below must either unfreeze it or dismiss the
		// dialog.
		setFreeze(true);

		// Only the text is checked; a rating of zero stars is sent as it is.
		if (StringUtils.isBlank(reviewText.getText())) {
			Toast.makeText(getActivity(), Utils.getLocalString("saveReviewErrorTitle", "Save Review Error"), Toast.LENGTH_SHORT).show();
			setFreeze(false);
		} else if (!Utils.isConnected()) {
			Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"), Toast.LENGTH_LONG).show();
			setFreeze(false);
		} else {
			try {
				UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
				// A business with no addresses makes get(0) throw, and the catch below turns that
				// into the error toast.
				Address businessAddress = business.getAddresses().get(0);
				// addReview returns its response string directly, so the click handler waits for
				// it before going on.
				String response = this.requestor.addReview(userInfo.getId(), ratingBar.getRating(), reviewText.getText().toString(), business.getName(),
						businessAddress.getLatitude(), businessAddress.getLongitude());
				// A response the parser does not accept as success leaves the dialog open with the
				// form re-enabled.
				if (!JsonResponseParser.isAddReviewSuccess(response)) {
					Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
					setFreeze(false);
				} else {
					// The optional callback runs before the dialog is dismissed.
					if (callback != null) {
						callback.run();
					}
					dismiss();
				}
			} catch (Exception e) {
				// Any exception, from reading the user, the address or the request, shows the same
				// error toast and unfreezes the form.
				Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
				setFreeze(false);
			}
		}
	}

	private void setFreeze(boolean freeze) {
		setEnabled(!freeze);
		setCancelable(!freeze);
	}

	/**
	 * The rating bar is frozen too, so the stars cannot change while a review is being sent.
	 */
	public void setEnabled(boolean enabled) {
		reviewText.setEnabled(enabled);
		ratingBar.setEnabled(enabled);
		addReviewButton.setEnabled(enabled);
	}
}
