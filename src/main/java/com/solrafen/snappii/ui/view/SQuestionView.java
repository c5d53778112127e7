/*
 * Shows a community question with its list of responses and lets a logged-in user add a response.
 * The constructor inflates the question layout, styles the question text, wires the send button
 * and adds a hidden progress overlay on top. setValue stores a clone of the value, shows its text
 * and calls loadResponses. loadResponses fetches the responses for the question id through the
 * NewSnappiiRequestor, rewrites each response date from GMT to local time and renders the list.
 * setRequestor must be called before setValue, as createView does, because loading uses the
 * requestor.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.ui.adapters.ResponseArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddResponseFragment;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SResponseValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SQuestionView extends RelativeLayout implements SView<SResponseValue> {
    private static final String TAG = SQuestionView.class.getName();
    /**
     * The context is cast to Activity in the constructor, so the view must be built from an
     * Activity. The Activity supplies the layout inflater and the fragment manager.
     */
    private Activity activity;
    private String controlId;
    private ListView listView;
    private TextView question;
    /**
     * Set in setValue. Loading responses and adding a response both read its question id.
     */
    private SResponseValue value;
    private SnappiiFrame frame;
    private ResponseArrayAdapter adapter;
    private NewSnappiiRequestor requestor;
    private View overlay;

    public SQuestionView(final Context context, final CommunityQuestionControl control) {
        super(context);
        activity = (Activity) context;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();

        // Inflating with attachToRoot true places the layout's children directly inside this
        // RelativeLayout, so the findViewById calls below find them.
        activity.getLayoutInflater().inflate(R.layout.question_layout, this, true);
        listView = (ListView) findViewById(R.id.list);
        question = (TextView) findViewById(R.id.question);
        Typeface appTypeFace = StylingUtils.getAppTypeFace();
        question.setTypeface(appTypeFace);
        question.setTextColor(SnappiiApplication.getConfig().getForegroundColor().toColor());
        SystemButton btnSend = (SystemButton) findViewById(R.id.button_question);
        btnSend.setText(Utils.getLocalString("discResponseTitle", "Ask"));
        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                // A null user and the EMPTY_USER marker both count as logged out. They only get an
                // alert with the localized login message, whose OK button just cancels it.
                if (userInfo == null || userInfo == UserLoginInfo.EMPTY_USER) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // The fragment gets the requestor, the current question id and a callback that
                    // reloads the responses. value must already have been set through setValue at
                    // this point.
                    final AddResponseFragment addResponseFragment = new AddResponseFragment(
                            requestor, value.getQuestionId(), new Runnable() {
                        @Override
                        public void run() {
                            loadResponses();
                        }
                    });
                    addResponseFragment.show(activity.getFragmentManager(), "question");
                }
            }
        });

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added last with match-parent size so it lies over the
        // whole view. It is focusable in touch mode and is shown while a load runs.
        overlay = inflater.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(GONE);
        addView(overlay, new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                                         android.view.ViewGroup.LayoutParams.MATCH_PARENT));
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
    public SResponseValue getValue() {
        return value;
    }

    @Override
    public void setValue(final SResponseValue value) {
        // Stores the clone made with this view's control id, while the question text below is read
        // from the argument.
        this.value = value.clone(controlId);
        question.setText(value.getTextValue());
        loadResponses();
    }

    private void loadResponses() {
        // The overlay is shown first. It is hidden again in onSuccess, in onError and when
        // starting the request throws.
        showOverlay();
        try {
            requestor.getResponses(value.getQuestionId(), new BaseAsyncHandler<List<CommunityResponse>>() {
                @Override
                public void onSuccess(List<CommunityResponse> result) {
                    // Response dates are parsed as 12-hour US-format times in GMT, so a time part
                    // "02:30:00 PM" is 14:30 GMT. Each parsed date is then formatted as a DATETIME
                    // for the local time zone.
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    for (CommunityResponse communityResponse : result) {
                        try {
                            String originalDateInUTCTimeZone = communityResponse.getDate();
                            Date questionDateTime = formatter.parse(originalDateInUTCTimeZone);
                            String dateInLocalTimeZone = DateTimeUtils.formatDateToLocalString(questionDateTime, DataType.DATETIME);
                            communityResponse.setDate(dateInLocalTimeZone);
                        } catch (ParseException e) {
                            // A date that does not parse is left in its original form and only
                            // logged, and the remaining responses are still converted.
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    // The converted list goes to a new adapter, so a reload after adding a
                    // response shows the freshly fetched list.
                    SQuestionView.this.renderList(result);
                    goneOverlay();
                }

                @Override
                public void onError(Exception e) {
                    goneOverlay();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            goneOverlay();
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    protected void renderList(List<CommunityResponse> value) {

        // The toast reports the count, for example "3 items loaded." for three responses or "0
        // items loaded." for an empty list.
        Toast.makeText(getContext(), value.size() + " items loaded.", Toast.LENGTH_LONG).show();

        // A new adapter is created on every load rather than the old one being updated.
        adapter = new ResponseArrayAdapter(getContext(), value);
        listView.setAdapter(adapter);
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    private void showOverlay() {
        overlay.setVisibility(VISIBLE);
    }

    private void goneOverlay() {
        overlay.setVisibility(GONE);
    }

    /**
     * Sets the requestor right after construction, so a later setValue can load responses.
     */
    public static SView createView(Context context, CommunityQuestionControl controlConf, NewSnappiiRequestor requestor) {
        SQuestionView view = new SQuestionView(context, controlConf);
        view.setRequestor(requestor);
        return view;
    }
}
