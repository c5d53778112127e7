/*
 * Builds a table input as a vertical layout with an Add button above a ListView of rows, and holds
 * its rows in a cloned STableInputValue. A click on the button goes to the form's SButtonListener
 * with this view as the source. Each setValue clones the value, builds a fresh
 * STableInputItemsAdapter and notifies the view listener; clear takes the same path with an empty
 * value. Enabled state is kept in step across the button, the value and the adapter's rows.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.adapters.STableInputItemsAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.STableInputValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Table input: an "Add" button over the list of rows. Adding goes through the form's button
 * listener (TableInputAddClick opens the row form); rows are edited and removed by the adapter.
 */
public class STableInputView extends LinearLayout implements SClickable, SCanBeChanged, SCanBeCleared, SView<STableInputValue> {

    private String controlId;
    private SnappiiFrame frame;
    private STableInputValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private SButtonListener sButtonListener;
    private SystemButton addButton;
    private ListView listView;
    private STableInputItemsAdapter adapter;

    public STableInputView(Context context) {
        super(context);
    }

    public static SView createView(Context context, TableInput tableInput) {
        final STableInputView view = new STableInputView(context);
        view.setOrientation(VERTICAL);
        view.setControlId(tableInput.getControlId());
        view.setFrame(tableInput.getFrame());

        view.addButton = new SystemButton(context);
        // A blank table title falls back to the localized "Add" text.
        String title = StringUtils.isNotBlank(tableInput.getTitle()) ? tableInput.getTitle() : Utils.getLocalString("addButton", "Add");
        view.addButton.setText(title);
        view.addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a button listener is set are dropped.
                if (view.sButtonListener != null) {
                    view.sButtonListener.onSButtonClick(view);
                }
            }
        });
        view.addView(view.addButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        view.listView = new ListView(context);
        view.listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down on the list, ancestors are asked not to intercept, so the
                // list scrolls itself inside a scrolling form; the request is lifted on up or
                // cancel. Returning false lets the ListView still handle the touch itself.
                v.getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP
                        && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
                return false;
            }
        });
        // Zero height with weight 1 makes the list fill the height left under the button.
        view.addView(view.listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        return view;
    }

    @Override
    public STableInputValue getValue() {
        return value;
    }

    @Override
    public void setValue(STableInputValue value) {
        this.value = value.clone(getControlId());
        // The adapter takes the current view listener when it is built; a later setSViewListener
        // passes the new listener on to it.
        adapter = new STableInputItemsAdapter(getContext(), this, sViewListener);
        // The adapter already matches the enabled state here, so the setEnabled call below skips
        // its notifyDataSetChanged.
        adapter.setViewsAreEnabled(this.value.isEnabled());
        listView.setAdapter(adapter);
        setEnabled(this.value.isEnabled());
        // Listeners are told on every set made through code, including the one made by clear.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        addButton.setEnabled(enabled);
        if (value != null) {
            value.setEnabled(enabled);
        }
        // Rows are rebound only when the enabled state actually changes, so repeated calls don't
        // redraw the list.
        if (adapter != null && adapter.isViewsAreEnabled() != enabled) {
            adapter.setViewsAreEnabled(enabled);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void clear() {
        STableInputValue empty = new STableInputValue(getControlId());
        empty.setEmpty(true);
        // The empty value keeps the current enabled state, and counts as enabled when no value was
        // set yet.
        empty.setEnabled(value == null || value.isEnabled());
        setValue(empty);
    }

    public UserInputListener getUserInputListener() {
        return userInputListener;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        this.sButtonListener = listener;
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
        this.sViewListener = listener;
        if (adapter != null) {
            adapter.setSViewListener(listener);
        }
    }
}
