/*
 * Row view for a table input item whose edit button, delete button and text field are found by id
 * on first use and cached. setEnabled switches all three together.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrafen.snappii.R;
import com.solrafen.snappii.ui.view.styled.SEditText;

public class TableInputItemView extends RelativeLayout {

    private ImageView deleteButton;
    private ImageView editButton;

    private SEditText txtText;

    public TableInputItemView(Context context) {
        super(context);
    }

    public TableInputItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableInputItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Acts only when the state actually changes. Disabled icons are dimmed to alpha 70 of 255;
        // mutate() keeps that alpha off drawables shared with other views. The delete button is
        // made non-clickable rather than disabled.
        if (isEnabled() != isEnabled) {
            super.setEnabled(isEnabled);
            getEditButton().setEnabled(isEnabled);
            getEditButton().getDrawable().mutate().setAlpha(isEnabled ? 255 : 70);
            getDeleteButton().setClickable(isEnabled);
            getDeleteButton().getDrawable().mutate().setAlpha(isEnabled ? 255 : 70);
            getTxtText().setEnabled(isEnabled);
        }
    }

    public ImageView getDeleteButton() {
        // Once found, the child is cached; while findViewById returns null the lookup repeats on
        // every call, so the children must be inflated before setEnabled runs.
        if (deleteButton == null) {
            deleteButton = (ImageView) findViewById(R.id.btn_remove);
        }
        return deleteButton;
    }

    public ImageView getEditButton() {
        if (editButton == null) {
            editButton = (ImageView) findViewById(R.id.btn_edit);
        }
        return editButton;
    }

    public SEditText getTxtText() {
        if (txtText == null) {
            txtText = (SEditText) findViewById(R.id.txt_item_text);
        }
        return txtText;
    }
}
