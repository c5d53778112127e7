/*
 * Renders each SListItem as a row whose children are built at run time from a list of
 * ListFieldControl cell descriptions. A "Label" control becomes an EllipsizingTextView and an
 * "Image" control becomes an ImageView, each placed absolutely inside a RelativeLayout by the
 * control's frame. Text and image URLs are read from the item through the tag held by the control,
 * and images are handed to the shared DrawableManager. Row backgrounds alternate between two
 * configured colours by position parity.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ListFieldControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.view.EllipsizingTextView;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SListItem;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ListItemArrayAdapter extends ArrayAdapter<SListItem> {

    private static final String TAG = ListItemArrayAdapter.class.getName();
    private final Context context;
    private final List<SListItem> values;
    private final List<ListFieldControl> cellControls;
    private DrawableManager dm = null;
    private Config config;

    public ListItemArrayAdapter(Context context, List<SListItem> values, List<ListFieldControl> cellControls) {
        super(context, R.layout.list_item_row_layout, values);

        this.context = context;
        this.values = values;
        this.cellControls = cellControls;
        config = SnappiiApplication.getConfig();

        dm = SnappiiApplication.getInstance().getDrawableManager();
    }

    /**
     * Two view types mirror the even and odd backgrounds, though getView inflates a new row on
     * every call.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 4 gives type 0 and position 5 gives type 1.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;

        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is never reused, so each call starts from an empty layout and the
            // controls added below never pile up on a recycled row.
            rowView = inflater.inflate(R.layout.list_item_row_layout, parent, false);

            if ((position % 2) == 0) {
                rowView.setBackgroundDrawable(
                        new ColorDrawable(config.getListBackgroundColor().toColor()));
            } else {
                rowView.setBackgroundDrawable(
                        new ColorDrawable(config.getListAltBackgroundColor().toColor()));
            }

            RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.list_item_layout);
            Typeface appTypeFace = StylingUtils.getAppTypeFace();

            // Controls are added in list order, so later ones are drawn over earlier ones where
            // frames overlap; controls of any type other than "Label" or "Image" are skipped.
            for (ListFieldControl ctrl : cellControls) {
                String controlType = ctrl.getControlType();
                SnappiiFrame frame = ctrl.getFrame();
                RelativeLayout.LayoutParams layoutParams;
                if ("Label".equals(controlType)) {

                    EllipsizingTextView txt = new EllipsizingTextView(context);
                    txt.setText(values.get(position).getFieldByTag(ctrl.getText()));
                    txt.setGravity(Gravity.LEFT);

                    // The "<Header1>" tag picks the header colour; every other label uses the
                    // normal list text colour.
                    if ("<Header1>".equals(ctrl.getText())) {
                        txt.setTextColor(config.getListHeaderColor().toColor());
                    } else {
                        txt.setTextColor(config.getListTextColor().toColor());
                    }
                    txt.setTypeface(appTypeFace);
                    // The font size string is parsed, scaled to 90% and applied in pixels, e.g.
                    // "20" gives 18 px. A non-numeric size is logged and the default text size is
                    // kept.
                    try {
                        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(ctrl.getFontSize()) * 0.9f);
                    } catch (NumberFormatException nfe) {
                        Log.w(TAG, "List Item Adapter: invalid font size " + ctrl.getFontSize());
                    }
                    // The frame's width and height size the view and its left and top become
                    // margins; the int casts drop fractions, so a left of 12.7 gives 12.
                    layoutParams = new RelativeLayout.LayoutParams(
                            (int) frame.getWidth(), (int) frame.getHeight());
                    layoutParams.leftMargin = (int) frame.getLeft();
                    layoutParams.topMargin = (int) frame.getTop();
                    // Line height is read after the typeface and size are set, so it matches the
                    // text drawn. A frame 50 high with 18-pixel lines gives 2 lines; a frame
                    // shorter than one line gives 0, which is raised to 1 below.
                    int maxLineCount = (int) (ctrl.getFrame().getHeight() / txt.getLineHeight());
                    if (maxLineCount == 0) {
                        maxLineCount = 1;
                    }
                    txt.setMaxLines(maxLineCount);

                    layout.addView(txt, layoutParams);
                } else if ("Image".equals(controlType)) {
                    ImageView imageView = new ImageView(context);
                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    final String field = values.get(position).getFieldByTag(ctrl.getUrl());
                    // Spaces become %20, so "my logo.png" becomes "my%20logo.png". A missing field
                    // gives null, and a null or blank URL leaves the image view empty.
                    final String url = field == null ? null : field.replace(" ", "%20");
                    if (StringUtils.isNotBlank(url)) {
                        dm.fetchDrawableOnThread(url, imageView);
                    }

                    layoutParams = new RelativeLayout.LayoutParams((int) frame.getWidth(), (int) frame.getHeight());
                    layoutParams.leftMargin = (int) frame.getLeft();
                    layoutParams.topMargin = (int) frame.getTop();

                    layout.addView(imageView, layoutParams);
                }
            }
        } catch (Exception exc) {
            // Any failure is logged and the row is returned as far as it got, or an empty view if
            // inflation itself failed.
            Log.e(TAG, "List Item Adapter: Message = " + exc.getMessage() + "; "
                    + com.solrafen.snappii.utils.Error.getExceptionDetails(exc));
            if (rowView == null) {
                rowView = new View(context);
            }
        }
        return rowView;
    }

}
