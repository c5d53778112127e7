/*
 * Detail screen for one notification: its text with links made clickable, an optional image and an
 * optional button that opens a link. The constructor inflates the layout into this scroll view, so
 * the context must be an Activity and the configuration must contain a control with id
 * "notification-item", whose frame is used. setValue fills the widgets from the deal. The button's
 * click handler parses the URL through tryToParseUrl, then opens it with an ACTION_VIEW intent or
 * shows an error toast.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDealValue;

import org.apache.commons.lang3.StringUtils;

public class SNotificationItemView extends ScrollView implements SView<SDealValue> {

    public static final String TAG = SNotificationItemView.class.getSimpleName();

    private SDealValue deal;

    private SnappiiFrame frame;

    private Config config;
    private ImageView imgLogo;
    private TextView txtText;
    private Button btnUrl;

    public SNotificationItemView(Context context) {
        super(context);
        SnappiiButton control = SnappiiApplication.getConfig().getControlById("notification-item");
        this.frame = control.getFrame();

        Typeface typeface = StylingUtils.getAppTypeFace();
        Activity act = ((Activity) getContext());
        // Attaching to this view makes the layout its child, so the findViewById calls below find
        // the widgets.
        act.getLayoutInflater().inflate(R.layout.notification_item_layout, this, true);


        config = SnappiiApplication.getConfig();

        txtText = (TextView) findViewById(R.id.txt_notification_text);
        txtText.setTextColor(config.getForegroundColor().toColor());
        txtText.setLinksClickable(true);
        txtText.setTypeface(typeface);

        imgLogo = (ImageView) findViewById(R.id.img_notification_details);
        imgLogo.setAdjustViewBounds(true);
        btnUrl = (Button) findViewById(R.id.txt_notification_url);
        btnUrl.setTypeface(typeface);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    /** Parses the URL, defaulting to the http scheme when none is given; null if blank or invalid. */
    private Uri tryToParseUrl(String urlString) {
        Uri url = null;
        if (StringUtils.isNotBlank(urlString)) {
            try {
                url = Uri.parse(urlString);
                // A scheme-less URL is read as host and path, and the http scheme is added to
                // it.
                if (url.getScheme() == null) {
                    // Example: "host/page" becomes "//host/page", which parses with authority
                    // "host" and path "/page"; with the scheme set it reads as http on that host
                    // and path.
                    Uri.Builder urlBuilder = Uri.parse("//" + urlString).buildUpon();
                    urlBuilder.scheme("http");
                    url = urlBuilder.build();
                }
            } catch (Exception exc) {
                // A parse failure leaves url null, which the click handler turns into an error
                // toast.
                Log.e(TAG, "Invalid URL: " + urlString);
            }
        } else {
            Log.w(TAG, "Blank URL!");
        }

        return url;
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
    public SDealValue getValue() {
        return deal;
    }

    @Override
    public void setValue(SDealValue value) {
        this.deal = value;
        // The deal must be non-null; its text is set before Linkify scans it.
        txtText.setText(deal.getNotificationText());
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into links.
        Linkify.addLinks(txtText, Linkify.ALL);
        String iURL = deal.getNotificationImage();
        if (StringUtils.isNotBlank(iURL)) {
            // EXACTLY_STRETCHED scales the decoded image to the target size and may enlarge
            // smaller images.
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(iURL, imgLogo, displayImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                    // The minimum height follows the bitmap's aspect ratio at the view's width.
                    // Example: view width 300, bitmap 600x400, ratio 0.5, minimum height 200.
                    double imgRatio = (double) imgLogo.getWidth() / (double) loadedImage.getWidth();
                    int scaledHeightConstraint = (int) Math.round(imgRatio * (double) loadedImage.getHeight());
                    imgLogo.setMinimumHeight(scaledHeightConstraint);
                }
            });
        } else {
            // With no image URL the image view takes no layout space.
            imgLogo.setVisibility(GONE);
        }

        if (StringUtils.isNotBlank(deal.getNotificationURL())) {
            // The label is the localized prefix, a space and the URL, cut to 37 characters plus
            // "..." when longer than 40, so it never exceeds 40. Example: a 50-character label
            // becomes its first 37 characters followed by the ellipsis.
            String text = Utils.getLocalString("offersLinkText") + " " + deal.getNotificationURL();
            if (text.length() > 40) {
                text = text.substring(0, 37) + "...";
            }
            btnUrl.setText(text);
            btnUrl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at click time, so the URL of whichever deal is set then is
                    // opened.
                    Uri url = tryToParseUrl(deal.getNotificationURL());
                    if (url != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(url);
                        getContext().startActivity(intent);
                    } else {
                        Toast.makeText(v.getContext(), Utils.getLocalString("Error", "Error"), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Shown only when a URL exists; otherwise the button keeps the visibility the layout
            // gave it.
            btnUrl.setVisibility(VISIBLE);
        }
    }

    @Override
    public String getControlId() {
        // Fixed id matching the control looked up in the constructor; setControlId ignores its
        // argument.
        return "notification-item";
    }

    @Override
    public void setControlId(String controlId) {
    }
}
