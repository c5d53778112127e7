/*
 * Shows the reviews and average rating for the business in an SBusinessValue, with a button to add
 * a review. createView takes the control id and frame from the config control "review-list".
 * setValue stores the value and calls refreshReviewList, which runs loadReviews on a background
 * thread and fills the list and rating bar on the UI thread. Adding a review needs a logged-in
 * user. The add fragment gets refreshReviewList as its callback, so the list reloads after a
 * review is added.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.ReviewArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddReviewFragment;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SBusinessValue;

import java.util.ArrayList;

public class ReviewListView extends LinearLayout implements SView<SBusinessValue> {

	public static final String TAG = ReviewListView.class.getSimpleName();

	private String 			  		  controlId;
	private SnappiiFrame 	frame;
	private SBusinessValue 			  value;
	
	ListView 		reviewListView;
	RatingBar		averageRatingBar;
	TextView		averageRatinglable;
	Button 			addReviewButton;
	
	private NewSnappiiRequestor 		  		  requestor;
	
	public static SView createView(Context context, NewSnappiiRequestor requestor) {
		ReviewListView view = new ReviewListView(context);
		// The control with id "review-list" must be a ReviewListControl, or the cast fails.
		ReviewListControl nearbyItemControl = (ReviewListControl) SnappiiApplication.getConfig().getControlById("review-list");
		view.setControlId(nearbyItemControl.getControlId());
		view.setFrame(nearbyItemControl.getFrame());
		view.setRequestor(requestor);
		return view;
	}
	
	public ReviewListView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.review_layout, this);
		reviewListView = (ListView) findViewById(R.id.review_list);
		// The layout's empty view shows while the list has no adapter or no rows.
		reviewListView.setEmptyView(findViewById(R.id.review_list_empty_view));
		
		averageRatingBar = (RatingBar) findViewById(R.id.review_avg_rating); 
		averageRatinglable = (TextView) findViewById(R.id.review_avg_rating_txt); 
		averageRatinglable.setText(Utils.getLocalString("reviewAvgRating", "Average rating:"));
		
		addReviewButton = (Button) findViewById(R.id.btn_add_review);
		
		addReviewButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
				
				// A user counts as logged out when there is no user info or when it is the
				// EMPTY_USER instance itself, compared by reference.
				if(userInfo == null || userInfo == UserLoginInfo.EMPTY_USER){
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					
					builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
						   .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   dialog.cancel();
							   }
						   });
					
					AlertDialog alert = builder.create();
					alert.show();
				}
				else{
					// The context is cast to Activity to reach its fragment manager, so this view
					// must be built with an Activity context; value must also be set, since its
					// business is passed in.
					new AddReviewFragment(
							requestor, 
							value.getBusiness(), 
							new Runnable() {
								@Override
								public void run() {
									refreshReviewList();
								}}
					).show(((Activity) getContext()).getFragmentManager(), "add_review_fragment");
				}
			}
		});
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
	public SBusinessValue getValue() {
		return value;
	}
	
	@Override
	public void setValue(SBusinessValue value) {
		this.value = value;
		
		refreshReviewList();
	}
	
	/**
	 * Each call starts a new task and needs value to be set, and every task that finishes replaces
	 * the adapter and rating.
	 */
	private void refreshReviewList(){
		// loadReviews makes its requests in the background, and the list and rating are
		// refreshed on the UI thread only after every page has arrived.
		new AsyncTask<Business, Void, BusinessReviews>() {
			@Override
			protected BusinessReviews doInBackground(Business... businesses) {
				return loadReviews(businesses[0]);
			}

			@Override
			protected void onPostExecute(BusinessReviews reviews) {
				// no reviews are loaded for a business without addresses
				if(reviews == null){
					return;
				}
				ReviewArrayAdapter adapter = new ReviewArrayAdapter(getContext(), reviews.getReviews());
				reviewListView.setAdapter(adapter);
				averageRatingBar.setRating((float) reviews.getAverageRating());
			}
		}.execute(value.getBusiness());
	}

	/**
	 * Fetches pages from 0 upward for the first address until the collected reviews reach the
	 * reported total or a page comes back empty. A total of 25 at 10 per page takes pages 0, 1 and
	 * 2. The average and total come from the last page fetched.
	 */
	public static BusinessReviews loadReviews(Business business) {
		// Null is returned only for a business without addresses; once fetching starts, the result
		// is non-null.
		BusinessReviews reviews = null;
		
		if(business.getAddresses().isEmpty()){
			return reviews;
		}
		
		// Any exception from a request or the parser is logged, and the reviews gathered so far
		// are returned. A failure on page 0 gives an empty list, and a failure on page 2 keeps
		// pages 0 and 1.
		try{
			Address address = business.getAddresses().get(0);
			int page = 0;
			reviews = new BusinessReviews();
			reviews.setReviews(new ArrayList<>());
			
			do{
				// Being static, this uses the shared requestor instance rather than the view's
				// requestor field, and it identifies the business by name and by the first
				// address's coordinates.
				String response = NewSnappiiRequestor.getSharedInstance().getReviews(
						business.getName(), 
						address.getLatitude(), 
						address.getLongitude(), 
						page);
				BusinessReviews r = JsonResponseParser.parseReviews(response);
				reviews.setAverageRating(r.getAverageRating());
				reviews.setTotalReviews(r.getTotalReviews());
				reviews.getReviews().addAll(r.getReviews());
				// a page without reviews ends the loop, whatever the total says
				if(r.getReviews().isEmpty()){
					break;
				}
				
				++page;
			}
			while(reviews.getTotalReviews() > reviews.getReviews().size());
		}catch(Exception e){
			Log.e(TAG, "on load", e);
		}
		return reviews;
	}
	
	@Override
	public String getControlId() {
		return this.controlId;
	}

	@Override
	public void setControlId(String id) {
		this.controlId = id;
	}

	@Override
	public void setSViewListener(SViewListener listener) {
	}
	
	public NewSnappiiRequestor getRequestor() {
		return requestor;
	}

	public void setRequestor(NewSnappiiRequestor requestor) {
		this.requestor = requestor;
	}
}
