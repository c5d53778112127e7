/*
 * A text label control that shows an SValue's text. createView builds it from a Label config:
 * alignment, font size capped by the frame height, color and typeface. A resizable label gets a
 * minimum height; a fixed one gets a whole number of lines with an ellipsis. A resizable label
 * that is not linked to another control re-measures its height after each setValue.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewParent;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class SLabelView extends TextView implements SView<SValue> {

    protected String controlId;
    private SnappiiFrame frame;
    private boolean resizable;
    private SValue value;

    public SLabelView(Context context) {
        super(context);
    }

    public SLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SLabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        // A null value becomes a fresh SValue for this control id, so setText always has a value
        // to read from.
        if (value != null) {
            this.value = value.clone(getControlId());
        } else {
            this.value = new SValue(getControlId());
        }
        setText(this.value.getTextValue());


        if (needAdjustHeight()) {
            adjustHeight();
        }
    }

    private boolean needAdjustHeight() {
        boolean needAjust = false;
        Label control = (Label) SnappiiApplication.getConfig().getControlById(controlId);
        // Adjust only when the label is resizable and its linked control id is null or empty.
        needAjust = resizable && !StringUtils.isNotEmpty(control.getLinkedControlId());
        return needAjust;
    }

    private void adjustHeight() {
        ViewParent parent = getParent();
        if (parent != null) {

            // Measures at exactly the frame width with unbounded height, then sets the layout
            // height to the measured height. The step is skipped while the view has no parent.
            measure(MeasureSpec.makeMeasureSpec((int) frame.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            getLayoutParams();
            getLayoutParams().height = getMeasuredHeight();

            parent.requestLayout();
        }
    }

    public static SLabelView createView(Context context, Label label, boolean noResize) {
        SLabelView textView = new SLabelView(context);
        textView.setControlId(label.getControlId());

        String text = label.getTextAlignment();
        // An unknown horizontal alignment falls back to left. The vertical setting is then ORed
        // in, with "middle" mapped to FILL_VERTICAL and unknown values to top.
        if ("left".equals(text)) {
            textView.setGravity(Gravity.LEFT);
        } else if ("right".equals(text)) {
            textView.setGravity(Gravity.RIGHT);
        } else if ("center".equals(text)) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            textView.setGravity(Gravity.LEFT);
        }
        text = label.getVerticalAlign();
        if ("top".equals(text)) {
            textView.setGravity(textView.getGravity() | Gravity.TOP);
        } else if ("middle".equals(text)) {
            textView.setGravity(textView.getGravity() | Gravity.FILL_VERTICAL);
        } else if ("bottom".equals(text)) {
            textView.setGravity(textView.getGravity() | Gravity.BOTTOM);
        } else {
            textView.setGravity(textView.getGravity() | Gravity.TOP);
        }
        SnappiiFrame frame = label.getFrame();
        double fontSize = label.getFontSize();
        // A font size below the frame height is used as is; otherwise the text is 90% of the frame
        // height. Example: a 20 px frame with a 24 px font gives 18 px text.
        if (fontSize < frame.getHeight()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontSize);
        } else {
            float hardCodedHeight = (float) (frame.getHeight()*0.9f);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hardCodedHeight);
        }
        textView.setTextColor(label.getColor().toColor());
        String fontFace = label.getCustomFontName();
        if (StringUtils.isEmpty(fontFace)) {
            // Without a custom font name, the app's global font is used, and "Verdana" is passed
            // as the alternative typeface.
            fontFace = SnappiiApplication.getConfig().getGlobalFont();
        }
        textView.setTypeface(StylingUtils.getTypeFaceOneOf(fontFace, "Verdana"));
        // Labels on buttons, or created with noResize, keep a fixed size.
        textView.resizable = !noResize && !label.isForButton();
        textView.setFrame(label.getFrame());
        if (textView.resizable) {
            textView.setMinHeight((int) label.getFrame().getHeight());
        } else {
            // fit as many whole lines as the frame height allows, at least one
            double frameHeight = label.getFrame().getHeight();
            double lineHeight = textView.getLineHeight();
            // getLineHeight reflects the text size set above, so the size must be set first.
            // Example: a 50 px frame with 18 px lines gives floor(2.77) = 2 lines; a 10 px frame
            // gives 0, which is raised to 1.
            int maxLine = (int)Math.floor(frameHeight/lineHeight);
            if (maxLine <= 0) maxLine = 1;
            textView.setLines(maxLine);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        return textView;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Labels ignore the listener.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }
}
