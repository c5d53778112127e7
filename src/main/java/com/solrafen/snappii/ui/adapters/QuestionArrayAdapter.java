/*
 * Shows community questions with the user name, text, date and response count. The adapter keeps
 * its own list: addQuestion puts one question at the top, addQuestions appends a page and
 * setQuestions replaces everything. getCount and getItem read that list instead of ArrayAdapter's,
 * so ArrayAdapter's own add or remove methods do not change what is shown. Each of the three
 * public methods notifies the list afterwards.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class QuestionArrayAdapter extends ArrayAdapter<CommunityQuestion> {

    private static final String TAG = QuestionArrayAdapter.class.getName();
    /**
     * The list behind getCount and getItem; the superclass is built without items.
     */
    private final List<CommunityQuestion> values = new ArrayList<>();
    private final Context context;
    private Config config;

    public QuestionArrayAdapter(Context context) {
        // No item list is given, so ArrayAdapter's storage stays empty and the overrides below
        // supply the data.
        super(context, R.layout.question_item_layout);

        this.context = context;
        config = SnappiiApplication.getConfig();
    }

    /**
     * Counting from values keeps the list view in step with the three public methods.
     */
    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.question_item_layout, parent, false);
        }

        // The background is set on every call because a single view type lets rows be recycled
        // across parities.
        if ((position % 2) == 0) {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()));
        } else {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
        }

        // A question without a user shows an empty user name. Any other failure is logged and the
        // row is returned with whatever fields were already filled.
        try {
            Typeface appTypeFace = StylingUtils.getAppTypeFace();
            CommunityQuestion communityQuestion = values.get(position);
            TextView txtUser = (TextView) rowView.findViewById(R.id.txt_question_item_user);
            txtUser.setText(communityQuestion.getUser() != null ? communityQuestion.getUser().getName() : "");
            // The header colour is used for the user name and the normal text colour for text,
            // date and response count.
            int listHeaderColor = config.getListHeaderColor().toColor();
            txtUser.setTextColor(listHeaderColor);
            txtUser.setTypeface(appTypeFace);

            TextView txtText = (TextView) rowView.findViewById(R.id.txt_question_item_text);
            txtText.setText(communityQuestion.getText());
            int listTextColor = config.getListTextColor().toColor();
            txtText.setTextColor(listTextColor);
            txtText.setTypeface(appTypeFace);

            TextView txtDate = (TextView) rowView.findViewById(R.id.txt_question_item_date);
            txtDate.setText(communityQuestion.getDate());
            txtDate.setTextColor(listTextColor);
            txtDate.setTypeface(appTypeFace);

            TextView txtResp = (TextView) rowView.findViewById(R.id.txt_question_item_responses);
            // The localized header is joined with the total, such as "<header>: 4".
            txtResp.setText(Utils.getLocalString("discussionResponsesHeader") + ": " + communityQuestion.getResponseTotal());
            txtResp.setTextColor(listTextColor);
            txtResp.setTypeface(appTypeFace);

        } catch (Exception exc) {
            Log.e(TAG, "Error on questions getView", exc);
        }
        return rowView;
    }

    @Override
    public CommunityQuestion getItem(int position) {
        return values.get(position);
    }

    /* ********************************************************
        Public api
    */
    public void addQuestion(CommunityQuestion communityQuestion) {
        // Inserting at index 0 puts the new question first: [A, B] plus C gives [C, A, B].
        values.add(0, communityQuestion);
        notifyDataSetChanged();
    }

    public void addQuestions(List<CommunityQuestion> communityQuestions) {
        // New questions go to the end in the order given; a null list throws.
        values.addAll(communityQuestions);
        notifyDataSetChanged();
    }

    public void setQuestions(List<CommunityQuestion> communityQuestions) {
        // notifyDataSetInvalidated tells the list the old data is no longer valid, as the whole
        // content was replaced.
        values.clear();
        values.addAll(communityQuestions);
        notifyDataSetInvalidated();
    }
}
