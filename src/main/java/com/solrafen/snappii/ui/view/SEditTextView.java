/*
 * Builds a bordered input field: a horizontal row holding a front frame, an autocomplete text
 * field that fills the remaining width, and an end frame that holds a dropdown button for input
 * history. Both constructors run init, which builds the children and, outside the layout editor,
 * applies the configured font, black text and a text watcher. On each text change the watcher
 * picks the border drawable again, using the required, email and enabled state together with the
 * current text. History is shown only when it is enabled and an adapter with items is set, and
 * either setter may be called first. A wrapped input connection reports composing text and key
 * events to an optional UserInputListener.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.adapters.FilteredItemsAdapterBase;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SEditTextView extends LinearLayout implements HasInputHistory, SCanBeChanged {
    /**
     * Opacity applied to every border drawable: 0xff while enabled and 70 out of 255 once
     * disabled.
     */
    protected int alpha = 0xff;
    private final static String TAG = SEditTextView.class.getName();
    protected AutoCompleteTextViewWithWrapper editText;
    /**
     * When set, non-blank text is checked as a comma-separated list of email addresses, and any
     * bad entry gives the required-field border.
     */
    protected boolean email;
    /**
     * Gates only the text watcher's border refresh; setRequired and setEnabled still replace the
     * border.
     */
    private boolean showBackground = true;
    /**
     * History needs this flag and a non-null adapter together before the button shows or the field
     * gets the adapter.
     */
    private boolean isHistoryEnabled = false;
    private FilteredItemsAdapterBase historyAdapter;
    private View historyButton;
    protected String controlId;
    protected SnappiiFrame frame;
    protected ViewGroup beforeTextGroup;
    protected ViewGroup afterTextGroup;
    protected boolean required;
    /**
     * Notified from EditTextInputConnection on each composing update or key event sent by the
     * input method.
     */
    private UserInputListener listener;

    public SEditTextView(Context context) {
        super(context);
        init(context);
    }

    public SEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init must run first so that editText exists before the XML attributes are applied to it.
        init(context);

        // The position of each attribute in this array is the index passed to the getters below.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.hint, // 0
                android.R.attr.text, // 1
                android.R.attr.textSize, // 2
                android.R.attr.maxLines, // 3
                android.R.attr.lines, // 4
        });


        try {
            String hint = a.getString(0);
            String text = a.getString(1);
            // The 12 px default is never used, because the size is applied only when the attribute
            // has a value.
            int textSize = a.getDimensionPixelSize(2, 12);
            int maxLines = a.getInteger(3, 1);
            int lines = a.getInteger(4, 1);

            editText.setText(text);
            editText.setHint(hint);
            // This runs after init, so the XML size, when the attribute is given,
            // replaces the configured font size set there.
            if (a.hasValue(2)) {
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            editText.setMaxLines(maxLines);
            // Single-line mode only when maxLines is exactly 1; with maxLines 3 the field stays
            // multi-line.
            editText.setSingleLine(maxLines == 1 ? true : false);
            editText.setLines(lines);

        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }

    }

    protected void init(Context context) {
        setPadding(0, 0, 0, 0);
        setOrientation(HORIZONTAL);
        // Children get the first chance at focus, so focus lands in the text field rather than on
        // the row.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        beforeTextGroup = new FrameLayout(context);
        // Weight 0 with wrap width keeps each side group to its content width, while the field's
        // weight of 1 takes the rest of the row.
        LinearLayout.LayoutParams parameters = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        beforeTextGroup.setLayoutParams(parameters);
        beforeTextGroup.setPadding(0, 0, 0, 0);
        beforeTextGroup.setFocusable(false);
        addView(beforeTextGroup);

        // Add main group
        editText = new AutoCompleteTextViewWithWrapper(context);
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        // A transparent field background lets the border drawable set on the row show through.
        editText.setBackgroundColor(0);
        editText.setPadding(0, 0, 0, 0);
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the text reaches the row's click listener, which setOnClickListener
                // attaches to the row itself.
                SEditTextView.this.performClick();
            }
        });
        editText.setThreshold(0);
        setCursorColor();
        addView(editText);

        afterTextGroup = new FrameLayout(context);
        parameters = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        afterTextGroup.setLayoutParams(parameters);
        afterTextGroup.setPadding(0, 0, 0, 0);
        afterTextGroup.setFocusable(false);
        addView(afterTextGroup);

        ImageButton histBtn = new ImageButton(context);
        FrameLayout.LayoutParams paramsRight = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Placed at the bottom-right of the end group and kept hidden until updateHistoryView
        // finds history items.
        paramsRight.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        histBtn.setLayoutParams(paramsRight);
        histBtn.setVisibility(GONE);
        histBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.dropdown_ic_arrow_normal_holo_dark));
        histBtn.setScaleType(ImageView.ScaleType.CENTER);
        histBtn.setBackgroundColor(0);
        histBtn.setPadding(0, 0, 0, 0);
        histBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the list from the field's adapter, which is the history adapter once
                // history is enabled.
                editText.showDropDown();
            }
        });
        historyButton = histBtn;
        // Not focusable, so pressing the button does not take focus or the keyboard away from the
        // field.
        historyButton.setFocusable(false);
        historyButton.setFocusableInTouchMode(false);
        afterTextGroup.addView(histBtn);

        // The layout editor has no running application, so the configured font, colors and
        // listeners are skipped there.
        if (!isInEditMode()) {
            Config config = SnappiiApplication.getConfig();
            // Configured base size times the horizontal scale, in pixels; for example, 14 × 1.5
            // gives 21 px.
            float fontSize = (float) (config.getInitTextSize() * config.getScaleX());
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            editText.setTypeface(StylingUtils.getAppTypeFace());

            editText.setTextColor(Color.BLACK);

            // Also sets the first border, because setRequired picks the border again.
            setRequired(false);

            editText.addTextChangedListener(new EditTextChangedListener(this));

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Returning false leaves the action to the default handling; a listener passed
                    // to setOnEditorActionListener replaces this one.
                    return false;
                }
            });
        }

    }

    private void setCursorColor() {
        // Any reflection failure is swallowed, and the field keeps its default cursor drawable.
        try {
            // Same effect as android:textCursorDrawable="@null"
            final Field drawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            drawableResField.setAccessible(true);
            drawableResField.set(editText, 0);
        } catch (Exception ignored) {
        }
    }

    protected void beforeHistoryWindowShown() {
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        // The required flag changes which border getBackgroundDrawable picks, so the border is
        // rebuilt now.
        setBackgroundDrawable(getBackgroundDrawable());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Opacity and border are rebuilt only when the state really changes, but the children
        // below are set every time.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            alpha = enabled ? 0xff : 70;
            setBackgroundDrawable(getBackgroundDrawable());
        }
        for (int idx = 0; idx < getChildCount(); idx++) {
            getChildAt(idx).setEnabled(enabled);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Any running animation is cleared before the visibility changes.
        setAnimation(null);
        if (visibility != VISIBLE && editText.hasFocus() && visibility != VISIBLE) {
            // Closes the keyboard when a focused field is hidden or removed, so it does not stay
            // open over a field that is not shown.
            Utils.hideKeyboard(getContext(), editText);
        }
        super.setVisibility(visibility);
    }

    /**
     * Checks run in order: a required, blank, enabled field gets the required border; an enabled
     * email field with text is validated; every other case, including any disabled field, gets the
     * normal border.
     */
    private Drawable getBackgroundDrawable() {
        Drawable drawable;
        if (isRequired() && StringUtils.isBlank(editText.getText()) && isEnabled()) {
            drawable = getResources().getDrawable(R.drawable.border_required_field);
        } else if (this.email && StringUtils.isNotBlank(editText.getText()) && isEnabled()) {
            Pattern pattern = Patterns.EMAIL_ADDRESS;
            boolean emailIsValid = true;
            String[] emails = editText.getText().toString().split(",");
            for (String email : emails) {
                if (!pattern.matcher(email.trim()).matches()) {
                    emailIsValid = false;
                    break;
                }
            }
            if (emailIsValid) {
                drawable = getResources().getDrawable(R.drawable.border_field);
            } else {
                drawable = getResources().getDrawable(R.drawable.border_required_field);
            }
        } else {
            drawable = getResources().getDrawable(R.drawable.border_field);
        }
        // A fresh drawable is loaded on each call, and the current opacity is set on it.
        drawable.setAlpha(alpha);
        return drawable;
    }

    private void updateHistoryView() {
        // The button shows only when history is enabled, an adapter is set and its unfiltered list
        // holds items; in every case any open dropdown is closed.
        if (isHistoryEnabled && historyAdapter != null && !historyAdapter.getNonFilteredItems().isEmpty()) {
            historyButton.setVisibility(VISIBLE);
        } else {
            historyButton.setVisibility(GONE);
        }
        editText.dismissDropDown();
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setTextSize(int unit, float size) {
        editText.setTextSize(unit, size);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public void setTypeface(Typeface tf) {
        editText.setTypeface(tf);
    }

    public void setTypeface(Typeface tf, int style) {
        editText.setTypeface(tf, style);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setTextColor(int color) {
        editText.setTextColor(color);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setSingleLine() {
        editText.setSingleLine();
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        editText.setOnEditorActionListener(l);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        // Focus listeners go to the inner field, not to the row, so they report the field's own
        // focus changes.
        editText.setOnFocusChangeListener(l);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Calls to this setter land on the row, and clicks on the field are forwarded to it by
        // performClick in init.
        super.setOnClickListener(l);
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        editText.setFocusable(focusable);
    }

    public void setCursorVisible(boolean visible) {
        editText.setCursorVisible(visible);
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        super.setLongClickable(longClickable);
        editText.setLongClickable(longClickable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        editText.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public void setHistoryEnabled(boolean isHistoryEnabled) {
        this.isHistoryEnabled = isHistoryEnabled;
        // Enabling attaches a stored adapter; disabling does not detach it and only hides the
        // button through updateHistoryView.
        if (isHistoryEnabled && historyAdapter != null) {
            editText.setAdapter(historyAdapter);
        }
        updateHistoryView();
    }

    @Override
    public boolean isHistoryEnabled() {
        return isHistoryEnabled;
    }

    @Override
    public void setHistoryAdapter(FilteredItemsAdapterBase adapter) {
        historyAdapter = adapter;
        // The adapter is attached to the field only if history is already enabled at this call;
        // otherwise setHistoryEnabled attaches it when history is enabled.
        if (isHistoryEnabled) {
            editText.setAdapter(adapter);
        }
        updateHistoryView();
    }

    @Override
    public List<String> getHistoryItems() {
        // Returns a new list filled from the adapter's unfiltered items, or an empty list when no
        // adapter is set.
        List<String> items = new ArrayList<String>();
        if (historyAdapter != null) {
            items.addAll(historyAdapter.getNonFilteredItems());
        }
        return items;
    }

    @Override
    public void addHistoryItem(String item) {
        if (historyAdapter != null) {
            // New items go to position 0, so the newest entry heads the list; setHistoryAdapter
            // then attaches the adapter again if history is enabled and refreshes the button.
            historyAdapter.add(0, item);
            historyAdapter.notifyDataSetInvalidated();
            setHistoryAdapter(historyAdapter);
        }
    }

    @Override
    public void removeHistoryItem(int itemPosition) {
        // Positions at or beyond the adapter's count are ignored, but the button is still
        // refreshed.
        if (historyAdapter != null && historyAdapter.getCount() > itemPosition) {
            historyAdapter.remove(historyAdapter.getItem(itemPosition));
        }
        updateHistoryView();
    }

    @Override
    public String getCurrentValue() {
        return getText().toString();
    }

    public void onHistoryItemSelected(Object item) {

    }

    @Override
    public void setGravity(int gravity) {
        editText.setGravity(gravity);
    }


    protected boolean isShowBackground() {
        return showBackground;
    }

    protected void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    /**
     * Static and holding only a weak reference, so the watcher does not keep the view alive
     * through a strong link.
     */
    private static class EditTextChangedListener implements TextWatcher {

        private final WeakReference<SEditTextView> textViewRef;

        public EditTextChangedListener(SEditTextView view) {
            textViewRef = new WeakReference<SEditTextView>(view);
        }

        @Override // TextWatcher
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no-op
        }

        @Override // TextWatcher
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            SEditTextView textView = textViewRef.get();
            // The border follows each edit, so clearing a required field or typing a bad address
            // changes its outline at once.
            if (textView.showBackground) {
                textView.setBackgroundDrawable(textView.getBackgroundDrawable());
            }
        }

        @Override // TextWatcher
        public void afterTextChanged(Editable s) {
            // no-op
        }
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }

    public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        editText.setKeyPreImeListener(keyPreImeListener);
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    public void setSelection(int start, int stop) {
        editText.setSelection(start, stop);
    }

    @ViewDebug.ExportedProperty(category = "text")
    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    @ViewDebug.ExportedProperty(category = "text")
    public int getSelectionEnd() {
        return editText.getSelectionEnd();
    }

    /**
     * Receives keys before the input method handles them, through onKeyPreIme of the inner field.
     */
    protected interface KeyPreImeListener {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }

    protected class AutoCompleteTextViewWithWrapper extends AutoCompleteTextView {
        private KeyPreImeListener keyPreImeListener;

        public AutoCompleteTextViewWithWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (keyPreImeListener != null) {
                // The listener only observes: its call does not change what super returns for the
                // key.
                keyPreImeListener.onKeyPreIme(keyCode, event);
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection con = super.onCreateInputConnection(outAttrs);
            // Only non-null connections are wrapped, so a field that offers no input connection
            // still returns null.
            return (con != null) ? new EditTextInputConnection(con, false) : con;
        }

        public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
            this.keyPreImeListener = keyPreImeListener;
        }
    }

    /**
     * Non-static so that it can read the enclosing view's listener field.
     */
    private class EditTextInputConnection extends InputConnectionWrapper {

        public EditTextInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            // Fires on each composing update before it is passed on, so the listener hears about
            // input method typing before the text changes.
            if (listener != null) {
                listener.onUserInput();
            }
            return super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Key events sent through the input method also count as user input, before they are
            // passed on.
            if (listener != null) {
                listener.onUserInput();
            }
            return super.sendKeyEvent(event);
        }
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }
}
