/*
 * Shows the community questions of a control: an optional title and message, an optional Ask
 * button and a ListView of questions fetched page by page through NewSnappiiRequestor. Scrolling
 * to the end requests the next page, starting at the adapter's current count, until the adapter
 * holds total questions. reload() empties the list and starts again at offset 0; setValue and a
 * newly added question both trigger it. The loading flag allows one request at a time, and the
 * generation counter lets responses that started before a reload be dropped. Tapping a question
 * pushes a form that holds an SResponseValue for it.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.ui.adapters.QuestionArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddQuestionFragment;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SResponseValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Community questions: the explanation of the community, an "Ask" button (unless adding is
 * disabled) and the questions, loaded page by page while scrolling. A tap opens the question with
 * its responses.
 */
public class SCommunityView extends LinearLayout implements AdapterView.OnItemClickListener, SView<SValue> {

    private static final String TAG = SCommunityView.class.getSimpleName();

    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private NewSnappiiRequestor requestor;
    private final ListView listView;
    private final QuestionArrayAdapter adapter;
    /**
     * Question count reported by the server; paging stops once the adapter holds this many, and an
     * empty page lowers it to the adapter's count.
     */
    private int total;
    /**
     * True while a getQuestions request is pending; it blocks further page requests, since
     * onScroll fires many times.
     */
    private boolean loading;
    /**
     * Incremented by each reload; callbacks from requests started under an older generation do
     * nothing.
     */
    private int generation;

    public SCommunityView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        listView = new ListView(context);
        adapter = new QuestionArrayAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more when the last row is visible and more questions exist. Example: 20
                // loaded, total 45, and 8 rows visible from row 12 (12 + 8 >= 20) requests offset
                // 20.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && adapter.getCount() < total) {
                    loadQuestions(adapter.getCount());
                }
            }
        });
    }

    public static SView createView(Context context, CommunityControl control, NewSnappiiRequestor requestor) {
        SCommunityView view = new SCommunityView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.requestor = requestor;
        // The title and the message share the app-wide foreground color.
        int color = SnappiiApplication.getConfig().getForegroundColor().toColor();
        if (StringUtils.isNotBlank(control.getExplainCommunityTitle())) {
            TextView title = new TextView(context);
            title.setText(control.getExplainCommunityTitle());
            title.setTextSize(18);
            title.setTextColor(color);
            view.addView(title);
        }
        if (StringUtils.isNotBlank(control.getExplainCommunityMessage())) {
            TextView message = new TextView(context);
            message.setText(control.getExplainCommunityMessage());
            message.setTextColor(color);
            view.addView(message);
        }
        if (!control.getDisableAddDiscussions()) {
            SystemButton ask = new SystemButton(context);
            ask.setText(Utils.getLocalString("discQuestionTitle", "Ask"));
            // Final reference so the anonymous click listener can call askQuestion on the new
            // view.
            final SCommunityView communityView = view;
            ask.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    communityView.askQuestion();
                }
            });
            view.addView(ask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // A height of 0 with weight 1 gives the list all the space left below the header views.
        view.addView(view.listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        return view;
    }

    private void askQuestion() {
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        // A null user and the EMPTY_USER marker both count as not logged in, and only a login
        // prompt is shown.
        if (userInfo == null || userInfo == UserLoginInfo.EMPTY_USER) {
            new AlertDialog.Builder(getContext())
                    .setMessage(Utils.getLocalString("loginFieldsHeader"))
                    .setPositiveButton(Utils.getLocalString("okButton"), null)
                    .show();
        } else {
            // Once a question has been added, the list reloads from the first page.
            new AddQuestionFragment(requestor, new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            }).show(((Activity) getContext()).getFragmentManager(), "add_question");
        }
    }

    private void reload() {
        adapter.setQuestions(new ArrayList<CommunityQuestion>());
        total = 0;
        // Raising the generation makes any request still in flight stale. Loading is reset so that
        // the stale request does not block the new first-page request.
        generation++;
        loading = false;
        loadQuestions(0);
    }

    private void loadQuestions(final int start) {
        // A page request is already running; this call is dropped, not queued.
        if (loading) {
            return;
        }
        loading = true;
        // Captured so the callbacks can tell whether a reload happened in the meantime.
        final int requestGeneration = generation;
        try {
            requestor.getQuestions(start, new BaseAsyncHandler<CommunityQuestionsResult>() {
                @Override
                public void onSuccess(CommunityQuestionsResult result) {
                    // A reload happened after this request started; its result belongs to the old
                    // list and must not change loading, total or the adapter.
                    if (requestGeneration != generation) {
                        return;
                    }
                    loading = false;
                    total = result.getTotal();
                    // Offset 0 replaces the list and any other offset appends to it.
                    if (start == 0) {
                        adapter.setQuestions(result.getQuestions());
                    } else {
                        adapter.addQuestions(result.getQuestions());
                    }
                    // An empty page pins total to the current count, which stops further
                    // scroll-triggered requests even when the reported total is higher.
                    if (result.getQuestions().isEmpty()) {
                        total = adapter.getCount();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (requestGeneration != generation) {
                        return;
                    }
                    loading = false;
                    Log.e(TAG, String.valueOf(e), e);
                    Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // A failure while sending the request clears the flag so that a later scroll can try
            // again.
            loading = false;
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the question as a new form: an SResponseValue under the fixed question item
        // control id, carrying the question's id and text, wrapped in a form value for this
        // control.
        CommunityQuestion question = adapter.getItem(position);
        SResponseValue responseValue = new SResponseValue();
        responseValue.setControlId(Config.ADDITIONAL_CONTROL_QUESTION_ITEM);
        responseValue.setQuestionId(question.getId());
        responseValue.setTextValue(question.getText());
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(responseValue);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // Any value that is set causes a full reload of the questions.
        reload();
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
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }
}
