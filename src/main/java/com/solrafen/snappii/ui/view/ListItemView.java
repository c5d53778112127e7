/*
 * Renders one SListItem as a scrollable page of absolutely placed labels and images, laid out from
 * the page controls of the list control that controlId names in the app config. Each setValue
 * discards the previous views and rebuilds them from the new item. A value that is not an
 * SListItem leaves the page empty but is still kept for getValue. The frame is read once in the
 * constructor, while the control's page controls are looked up again on every setValue.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ListFieldControl;
import com.solrafen.snappii.config.controls.ListItemControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SListItem;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Detail page of a simple list item: the page controls of the list, each placed at its frame, with
 * labels and images filled from the item's fields.
 */
public class ListItemView extends ScrollView implements SView<SValue> {

    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private final RelativeLayout layout;

    public ListItemView(Context context, String controlId) {
        super(context);
        this.controlId = controlId;
        // The control must exist in the config; its frame is what this view reports through
        // getFrame.
        frame = SnappiiApplication.getConfig().getControlById(controlId).getFrame();
        layout = new RelativeLayout(context);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // Cleared first so a new value never shows on top of the old one, and so a non-item value
        // shows nothing.
        layout.removeAllViews();
        if (!(value instanceof SListItem)) {
            return;
        }
        SListItem item = (SListItem) value;
        ListItemControl control = (ListItemControl) SnappiiApplication.getConfig().getControlById(controlId);
        if (control.getPageControls() == null) {
            return;
        }
        for (ListFieldControl ctrl : control.getPageControls()) {
            SnappiiFrame f = ctrl.getFrame();
            // Frame values are cast to int and so truncated; for example, a width of 120.7 gives
            // 120 pixels. Left and top become margins inside the RelativeLayout, which places each
            // child from its top-left corner.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) f.getWidth(), (int) f.getHeight());
            lp.leftMargin = (int) f.getLeft();
            lp.topMargin = (int) f.getTop();
            // Only the control type "Label" becomes text; every other type is treated as an image.
            if ("Label".equals(ctrl.getControlType())) {
                TextView text = new TextView(getContext());
                // The control's text is a field tag, not literal text: the label shows that field
                // of the item.
                text.setText(item.getFieldByTag(ctrl.getText()));
                text.setGravity(Gravity.LEFT);
                text.setTypeface(StylingUtils.getAppTypeFace());
                if (ctrl.getColor() != null) {
                    text.setTextColor(ctrl.getColor().toColor());
                }
                if (StringUtils.isNotBlank(ctrl.getFontSize())) {
                    // The configured size is taken as raw pixels (COMPLEX_UNIT_PX), the same unit
                    // as the layout params built from the frames.
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(ctrl.getFontSize()));
                }
                layout.addView(text, lp);
            } else {
                ImageView image = new ImageView(getContext());
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The image URL comes from the item field named by the control's url, with spaces
                // escaped; for example, "a b.png" becomes "a%20b.png".
                String url = item.getFieldByTag(ctrl.getUrl()).replace(" ", "%20");
                if (StringUtils.isNotBlank(url)) {
                    // Loading is handed to the app's drawable manager along with the target view,
                    // and the view is added whether or not a fetch starts.
                    SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(url, image);
                }
                layout.addView(image, lp);
            }
        }
    }

    @Override
    public SValue getValue() {
        return value;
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

    /**
     * The listener is ignored; this view raises no events.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }
}
