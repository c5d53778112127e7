/*
 * Lists extra tabs as rows, each with the tab's name in its own font and an icon fetched from the
 * tab's image URL. All rows share one static set of Universal Image Loader options. Its
 * post-processor recolors every icon to the configured foreground color, so icons match the label
 * text. Rows are reused through convertView, and only newly inflated rows get the background
 * color.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

public class TabListArrayAdapter extends ArrayAdapter<SnappiiButton> {
    
    private final Context context;
    private List<SnappiiButton> moreTabs;
    
    /**
     * Shared by all rows: exact scaling, a 50 ms delay before loading, memory and disk caching,
     * and the recoloring post-processor below.
     */
    private static final DisplayImageOptions forMoreTabImageDisplayOptions = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .imageScaleType(ImageScaleType.EXACTLY)
            .postProcessor(new BitmapProcessor() {
                @Override
                public Bitmap process(Bitmap bitmap) {
                    return prepareMoreIcon(bitmap);
                }
            })
            .delayBeforeLoading(50)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    
    /**
     * Works on a mutable ARGB_8888 copy. Each pixel with alpha above zero takes the foreground
     * color's red, green and blue but keeps its own alpha, so an icon's shape and soft edges stay
     * intact. For example, a half-transparent black pixel becomes a half-transparent
     * foreground-colored pixel. Fully transparent pixels are left alone.
     */
    private static Bitmap prepareMoreIcon(Bitmap raw) {
        int foregroundColor = SnappiiApplication.getConfig().getForegroundColor().toColor();
        Bitmap bmpCopy = raw.copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < bmpCopy.getWidth(); ++x) {
            for (int y = 0; y < bmpCopy.getHeight(); ++y) {
                int currentColor = bmpCopy.getPixel(x, y);
                if (Color.alpha(currentColor) > 0) {
                    bmpCopy.setPixel(x, y, Color.argb(Color.alpha(currentColor), Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor)));
                }
            }
        }
        return bmpCopy;
    }
    
    public TabListArrayAdapter(Context context, List<SnappiiButton> moreTabs) {
        super(context, R.layout.more_row_layout, moreTabs);
        this.context = context;
        this.moreTabs = moreTabs;
    }
    
    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // The background is set only when a row is inflated; reused rows keep the one set then.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.more_row_layout, parent, false);
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(SnappiiApplication.getConfig().getBackgroundColor().toColor()));
        }
        TextView textView = (TextView) rowView.findViewById(R.id.row_app_label);
        textView.setTextColor(SnappiiApplication.getConfig().getForegroundColor().toColor());
        SnappiiButton tab = moreTabs.get(position);
        textView.setText(tab.getName());
        textView.setTypeface(StylingUtils.getTypeFaceOneOf(tab.getCustomFontName()));
        
        ImageView imageView = (ImageView) rowView.findViewById(R.id.row_app_icon);
        // Shows the placeholder at once, so a reused row does not keep the previous tab's icon
        // while the new one loads.
        imageView.setImageResource(R.drawable.app_list_icon);
        
        // Only spaces are escaped, as %20; every other character in the URL is passed through
        // unchanged.
        String tabIcon = tab.getImageUrl().replace(" ", "%20");
        fetchDrawableOnThreadForMoteTab(tabIcon, imageView);
        
        return rowView;
    }
    
    /**
     * The loader fetches and decodes the image off the calling thread and then sets it on the
     * given ImageView.
     */
    private void fetchDrawableOnThreadForMoteTab(String tabIcon, ImageView imageView) {
        ImageLoader.getInstance().displayImage(tabIcon, imageView, forMoreTabImageDisplayOptions);
    }
    
}
