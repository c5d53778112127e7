/*
 * Shows RSS items as rows with a title, publication date, shortened description and image. Two
 * view types keep even and odd rows apart, so the alternating background set only when a row is
 * inflated stays right on recycling. Every call resets text size, typeface, colours, text and
 * image for the current item. The description's HTML becomes styled text, cut to 100 characters
 * with "..." added when longer.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.utils.StylingUtils;

import org.apache.commons.lang3.StringUtils;

public class RSSArrayAdapter extends ArrayAdapter<RssItem> {
    private final Context context;
    private Config config;

    public RSSArrayAdapter(Context context, RssItem[] values) {
        super(context, R.layout.rss_row_layout, values);
        this.context = context;
        config = SnappiiApplication.getConfig();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Parity decides the type, so a recycled row always keeps the right background.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.rss_row_layout, parent, false);


            if ((position % 2) == 0) {
                rowView.setBackgroundDrawable(
                        new ColorDrawable(config.getListBackgroundColor().toColor()));
            } else {
                rowView.setBackgroundDrawable(
                        new ColorDrawable(config.getListAltBackgroundColor().toColor()));
            }
        }

        // The config's initial size is scaled by its horizontal scale and used in pixels; a size
        // of 14 with a scale of 1.5 gives 21 pixels for all three text views.
        float initTextSize = (float) (config.getInitTextSize() * config.getScaleX());
        Typeface appTypeFace = StylingUtils.getAppTypeFace();
        RssItem rssItem = getItem(position);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.row_rss_title);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
        txtTitle.setTypeface(appTypeFace);
        txtTitle.setText(rssItem.getTitle());
        txtTitle.setTextColor(config.getListHeaderColor().toColor());

        TextView txtDate = (TextView) rowView.findViewById(R.id.row_rss_date);
        txtDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
        txtDate.setTypeface(appTypeFace);
        txtDate.setText(rssItem.getPubDate());
        // The date uses the header colour, like the title; only the description uses the normal
        // text colour.
        txtDate.setTextColor(config.getListHeaderColor().toColor());

        TextView txtContent = (TextView) rowView.findViewById(R.id.row_rss_content);
        String description = rssItem.getDescription();
        if (StringUtils.isNotBlank(description)) {
            Spanned sp = Html.fromHtml(description);
            // Text under 100 characters keeps its HTML styling. Longer text is cut to its first
            // 100 characters and joined with "..." as a plain string, so styling is lost: a
            // 250-character description shows 103 characters. A description of exactly 100
            // characters also gets "...".
            if (sp.length() < 100) {
                txtContent.setText(sp);
            } else {
                txtContent.setText(Html.fromHtml(description).subSequence(0, 100) + "...");
            }
        } else {
            // A blank description clears any text left from a recycled row.
            txtContent.setText("");
        }
        txtContent.setTypeface(appTypeFace);
        txtContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
        txtContent.setTextColor(config.getListTextColor().toColor());

        ImageView imageView = (ImageView) rowView.findViewById(R.id.row_rss_icon);
        String mediaContent = rssItem.getMediaContent();
        // A blank media URL shows the bundled RSS icon; otherwise the DrawableManager fills the
        // image view, so a recycled row never keeps the old image source.
        if (StringUtils.isBlank(mediaContent)) {
            imageView.setImageResource(R.drawable.rss_icon);
        } else {
            SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(mediaContent, imageView);
        }

        return rowView;
    }
}
