/*
 * Builds an editable field from a text-input control configuration and keeps an SValue in step
 * with what the user types. createView picks the keyboard type from the data type. Currency fields
 * get two text watchers that the focus listener swaps, plus editor-action and pre-IME key
 * listeners; other types get a single watcher. Each watcher writes the edited text into the held
 * value and calls notifyViewListener, which debounces change notices through a Handler.
 * Programmatic changes go through setValue, and clear and reset both end there.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class STextInputView extends SEditTextView implements LazyView, SCanBeCleared, SCanBeReseted, SView<SValue> {
    private static final String TAG = STextInputView.class.getName();
    /**
     * Currency fields only: the watcher attached while the field has focus, storing the text
     * exactly as typed. For other data types this field stays null, because createView adds an
     * unnamed instance directly.
     */
    protected TextValueChangeListener textValueChangeListener;
    /**
     * Currency fields only: the watcher attached while the field is unfocused. It converts the
     * displayed currency text back to a decimal string before storing it. Null for other data
     * types.
     */
    protected CurrencyFormatter currencyFormatter;
    /**
     * Held value that the watchers update in place. Until setValue runs it is null, and while
     * null, typed text is not recorded and no change notice is sent.
     */
    private SValue value;
    private SValue defaultValue;
    private DataType dataType;
    /**
     * Starts as the DUMMY listener so notifyViewListener can call wantReceive without a null
     * check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Debounce delay in milliseconds. For example, three keystrokes 200 ms apart produce a single
     * onValueChanged call, 700 ms after the third keystroke.
     */
    public static final int VALUE_CHANGE_DELAY = 700;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the constructing
     * thread. It is used only for the delayed change notices.
     */
    private Handler handler = new Handler();

    public STextInputView(Context context) {
        super(context);
    }

    public STextInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STextInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The configured default value is stored here but not displayed; only reset applies it. Text
     * size is in pixels, computed as the initial size times the horizontal scale, so 16 × 1.5
     * gives 24 px.
     */
    public static SView createView(Context context, TextInput textInput) {
        STextInputView sInputText = new STextInputView(context);
        sInputText.setControlId(textInput.getControlId());
        if (StringUtils.isNotBlank(textInput.getPlaceHolder())) {
            sInputText.setHint(textInput.getPlaceHolder());
        }
        Config config = SnappiiApplication.getConfig();
        float size = (float) (config.getInitTextSize() * config.getScaleX());
        sInputText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        sInputText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        sInputText.setRequired(textInput.isRequired());
        if (StringUtils.isNotBlank(textInput.getDefaultValue())) {
            SValue sValue = new SValue();
            sValue.setTextValue(textInput.getDefaultValue());
            sInputText.setDefaultValue(sValue);
        }
        sInputText.setDataType(textInput.getDataType());
        // NUMBER and CURRENCY share a keypad that allows a sign and a decimal point.
        if (DataType.NUMBER.equals(textInput.getDataType()) || DataType.CURRENCY.equals(textInput.getDataType())) {
            sInputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (DataType.EMAIL.equals(textInput.getDataType())) {
            sInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            sInputText.email = true;
        } else if (DataType.TEXT.equals(textInput.getDataType())) {
            // The flags are OR-ed together: scrollable fields get text plus multi-line, and others
            // get plain text. Both get sentence capitalisation afterwards.
            int type = 0;
            if (textInput.isScrollable()) {
                type |= InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                sInputText.setGravity(Gravity.TOP| Gravity.LEFT);
                // While the field is focused, the parent is asked not to intercept touches, so a
                // drag scrolls the text instead of the container. On ACTION_UP interception is
                // handed back. Returning false keeps the normal touch handling.
                sInputText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.getParent().requestDisallowInterceptTouchEvent(v.isFocused());
                        switch (event.getAction() & MotionEvent.ACTION_MASK){
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        return false;
                    }
                });
            } else {
                type |= InputType.TYPE_CLASS_TEXT;
            }
            type |=  InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            sInputText.setInputType(type);
        } else if (DataType.PASSWORD.equals(textInput.getDataType())) {
            sInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Currency fields start with currencyFormatter attached, matching their unfocused state.
        // Enter, back and done all clear focus, and that makes the focus listener restore the
        // formatted text.
        if(DataType.CURRENCY.equals(textInput.getDataType())){
            sInputText.currencyFormatter = new CurrencyFormatter(sInputText);
            sInputText.textValueChangeListener = new TextValueChangeListener(sInputText);
            sInputText.addTextChangedListener(sInputText.currencyFormatter);
            sInputText.setOnFocusChangeListener(new CurrencyFocusChangeListener(sInputText));
            sInputText.setOnEditorActionListener(new EditorActionListener(sInputText));
            sInputText.setKeyPreImeListener(new CurrencyKeyPreImeListener(sInputText));
        } else {
            sInputText.addTextChangedListener(new TextValueChangeListener(sInputText));
        }
        sInputText.setTypeface(StylingUtils.getTypeFaceOneOf(textInput.getCustomFontName()));
        sInputText.setFrame(textInput.getFrame());
        return sInputText;
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public void getLazyValue(LazyValueCallback callback) {
        // The value is already held, so the callback runs synchronously.
        callback.onValueReceived(getValue());
    }

    public SValue getValue() {
        return this.value;
    }

    /**
     * Keeps the result of value.clone(getControlId()), not the object passed in; the argument must
     * be non-null. The setText calls below fire whichever watcher is attached, and that watcher
     * writes the shown text back into this.value and schedules a notice. The final
     * notifyViewListener cancels that notice and posts it again, so only one notice goes out.
     */
    public void setValue(SValue value) {
        this.value = value.clone(getControlId());
        // Emptiness is read from the argument. An empty value always shows blank text, whatever
        // its text field holds.
        if(value.isEmpty()) {
            setText("");
        } else if(DataType.CURRENCY.equals(getDataType())){
            String formattedText = Utils.convertBigDecimalToCurrency(this.value.getTextValue());
            setText(formattedText );
        } else {
            setText(this.value.getTextValue());
        }
        // Goes through the override below, which also copies the flag into this.value.
        setEnabled(value.isEnabled());
        notifyViewListener();
    }

    /**
     * Removes every pending callback and message on the handler before posting, so each call
     * restarts the 700 ms window. If the listener does not want updates, any pending notice is
     * still cancelled.
     */
    public void notifyViewListener() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (sViewListener.wantReceive()) {
            final STextInputView thisView = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sViewListener.onValueChanged(thisView);
                }
            }, VALUE_CHANGE_DELAY);
        }
    }

    public SValue getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(SValue sValue) {
        this.defaultValue = sValue;
    }

    public String getControlId() {
        return this.controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Reuses the current value object, or creates one for this control id if none exists. It marks
     * the value empty and passes it through setValue, which blanks the text and notifies the
     * listener.
     */
    @Override
    public void clear() {
        SValue v = getValue();
        if (v == null) {
            v = new SValue(getControlId());
        }
        v.setEmpty(true);
        setValue(v);
    }

    /**
     * Applies the default set in createView, which only happens when the configured default is
     * non-blank. Otherwise it falls back to clear.
     */
    @Override
    public void reset() {
        SValue dv = getDefaultValue();
        if (dv != null) {
            setValue(dv);
        } else {
            clear();
        }
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    /**
     * Copies the enabled flag into the held value, so a later setValue with that value restores
     * the same state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(value != null) {
            value.setEnabled(enabled);
        }
    }

    /**
     * The history item is cast to String, so an item of any other type throws ClassCastException.
     * setValue already schedules a notice; the extra notifyViewListener call only restarts the
     * delay, and one notice still results.
     */
    @Override
    public void onHistoryItemSelected(Object value) {
        super.onHistoryItemSelected(value);

        SValue ivalue;
        if (this.value != null) {
            ivalue = this.value;
        } else {
            ivalue = new SValue(getControlId());
        }
        String sValue = (String) value;
        ivalue.setDefault(false);
        ivalue.setTextValue(sValue);
        ivalue.setEmpty(StringUtils.isEmpty(sValue));
        setValue(ivalue);

        notifyViewListener();
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * When the back key reaches the view before the input method, focus is cleared. This fires the
     * currency focus listener, which reformats the text. All the nested listeners hold the view
     * through a WeakReference.
     */
    private static class CurrencyKeyPreImeListener implements KeyPreImeListener {

        private final WeakReference<STextInputView> textViewRef;

        public CurrencyKeyPreImeListener(STextInputView aTextInputBox) {
            textViewRef = new WeakReference<>(aTextInputBox);
        }

        @Override
        public void onKeyPreIme(int keyCode, KeyEvent event) {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                STextInputView textView = textViewRef.get();
                textView.clearFocus();
            }
        }

    }

    /**
     * Consumes enter, back and IME done by clearing focus and hiding the keyboard. Returning false
     * for any other action leaves default handling in place.
     */
    private static class EditorActionListener implements TextView.OnEditorActionListener {

        private final WeakReference<STextInputView> textViewRef;

        public EditorActionListener(STextInputView aTextInputBox) {
            textViewRef = new WeakReference<>(aTextInputBox);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            //Press enter or back button
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                STextInputView textView = textViewRef.get();
                textView.clearFocus();
                Utils.hideKeyboard(textView.getContext(), textView);
                return true;
            }
            return false;
        }

    }

    /**
     * On focus gain the field swaps formatted currency text for a plain decimal string so the user
     * can edit it; on focus loss it formats the text again. In both directions the outgoing
     * watcher is removed before setText and the incoming one is added after it. As a result the
     * rewrite itself is never recorded and sends no change notice.
     */
    private static class CurrencyFocusChangeListener implements OnFocusChangeListener {

        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFocusChangeListener(STextInputView aTextInputBox) {
            textViewRef = new WeakReference<>(aTextInputBox);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            STextInputView textView = textViewRef.get();
            if (hasFocus) {
                textView.removeTextChangedListener(textView.currencyFormatter);
                String bigDecimalString = Utils.getBigDecimalFromCurrency(textView.getText().toString());
                textView.setText(bigDecimalString);
                textView.addTextChangedListener(textView.textValueChangeListener);
            } else {
                textView.removeTextChangedListener(textView.textValueChangeListener);
                String formatedValue = Utils.convertBigDecimalToCurrency(textView.getText().toString());
                textView.setText(formatedValue);
                textView.addTextChangedListener(textView.currencyFormatter);
            }
        }
    }

    /**
     * Stores the text verbatim; an empty string marks the value empty.
     */
    private static class TextValueChangeListener implements TextWatcher {

        private final WeakReference<STextInputView> textViewRef;

        public TextValueChangeListener(STextInputView aTextInputBox) {
            textViewRef = new WeakReference<>(aTextInputBox);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            STextInputView textView = textViewRef.get();
            if (textView.getValue() != null) {
                textView.getValue().setDefault(false);
                String editableString = s.toString();
                textView.getValue().setTextValue(editableString);
                textView.getValue().setEmpty(StringUtils.isEmpty(editableString));
                textView.notifyViewListener();
            }
        }
    }

    /**
     * Stores the decimal string parsed from the formatted text, so the value holds a number rather
     * than display text.
     */
    private static class CurrencyFormatter implements TextWatcher {

        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFormatter(STextInputView aTextInputBox) {
            textViewRef = new WeakReference<>(aTextInputBox);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            STextInputView textView = textViewRef.get();
            if (textView.getValue() != null) {
                textView.getValue().setDefault(false);
                String editableString = Utils.getBigDecimalFromCurrency(s.toString());
                textView.getValue().setTextValue(editableString);
                textView.getValue().setEmpty(StringUtils.isEmpty(editableString));
                textView.notifyViewListener();
            }
        }

    }
}
