/*
 * Shows a received notification as a full screen with its text, an optional image and an optional
 * link button, plus a button that opens the app itself. onCreate reads the id, url, image and text
 * extras into fields. It then copies the image, text and URL onto a new SDealValue and passes that
 * to renderForm. renderForm applies the colours saved under the colortheme preferences and wires
 * the buttons. Any exception during this setup is logged.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDealValue;

public class NotificationViewActivity extends Activity {
    private static final String TAG = NotificationViewActivity.class.getName();

    private SDealValue deal = null;
    private String notificationId = "";
    /**
     * Stays -1 when no user is logged in.
     */
    private Integer userId = -1;
    private String url = "";
    private String image = "";
    private String text = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_viewer);

        try {

            Bundle b = this.getIntent().getExtras();

            // Compared by identity with the EMPTY_USER constant to tell whether a user is logged
            // in.
            if (SnappiiApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER) {
                userId = SnappiiApplication.getInstance().getUserInfo().getId();
            }
            // Missing keys default to an empty string; if the intent carries no extras at all, b
            // is null and the resulting exception is caught below.
            notificationId = b.containsKey("id") ? b.getString("id") : "";
            url = b.containsKey("url") ? b.getString("url") : "";
            image = b.containsKey("image") ? b.getString("image") : "";
            text = b.containsKey("text") ? b.getString("text") : "";

            deal = new SDealValue();

            deal.setNotificationImage(image);
            deal.setNotificationText(text);
            deal.setNotificationURL(url);
            renderForm(deal);

        } catch (Exception exc) {
            Log.e(TAG, "On notification view", exc);
        }
    }

    private void renderForm(final SDealValue deal) {
        SharedPreferences settings = PreferencesDelegate.getSharedPreferences("colortheme");
        // Black background and white text unless the colortheme preferences hold other values.
        int background = settings.getInt("background", Color.BLACK);
        int foreground = settings.getInt("foreground", Color.WHITE);

        RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.notification_item_layout);
        // The parent view is coloured too so the area around the layout matches the background.
        View parentView = (View) baseLayout.getParent();
        baseLayout.setBackgroundColor(background);
        parentView.setBackgroundColor(background);

        TextView txtTitle = (TextView) findViewById(R.id.txt_notification_title);
        txtTitle.setTextColor(foreground);
        txtTitle.setText(deal.getName());

        TextView txtText = (TextView) findViewById(R.id.txt_notification_text);
        txtText.setTextColor(foreground);
        txtText.setText(deal.getNotificationText());
        txtText.setLinksClickable(true);
        // Makes web addresses, email addresses, phone numbers and similar patterns in the text
        // tappable.
        Linkify.addLinks(txtText, Linkify.ALL);

        ImageView img = (ImageView) findViewById(R.id.img_notification_details);
        img.setAdjustViewBounds(true);

        // Only a null image hides the view; any other value is handed to the image loader.
        if (deal.getNotificationImage() != null) {
            ImageLoader.getInstance().displayImage(deal.getNotificationImage(), img);
        } else {
            img.setVisibility(View.GONE);
        }

        Button btn = (Button) findViewById(R.id.btn_notification_link);
        if (deal.getNotificationURL() == null || deal.getNotificationURL().length() == 0) {
            btn.setVisibility(View.GONE);
        } else {

            String label = Utils.getLocalString("offersLinkText", "See more at") + " " + deal.getNotificationURL();

            // Caps the label at 40 characters. Example: the 12-character default prefix plus a
            // 30-character URL gives 42, which is cut to 37 characters plus three dots, exactly
            // 40.
            if (label.length() > 40) {
                label = label.substring(0, 37) + "...";
            }

            btn.setText(label);
            // The full URL is kept in the tag so the click handler opens it untruncated.
            btn.setTag(deal.getNotificationURL());

            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String url = (String) view.getTag();
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        // Thrown when no installed app can open the URL; the tap then does nothing
                        // visible.
                        Log.e(TAG, "No activity to view notification link", e);
                    }
                }
            });

        }

        Button goToAppBtn = (Button) findViewById(R.id.btn_goto_app);
        // Set up only when the layout contains this button.
        if (goToAppBtn != null) {
            goToAppBtn.setText(Utils.getLocalString("openTheApp", "Open the app"));
            goToAppBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Activity activity = NotificationViewActivity.this;
                    PackageManager manager = NotificationViewActivity.this.getPackageManager();
                    try {
                        Intent i = manager.getLaunchIntentForPackage(activity.getApplicationContext().getPackageName());
                        // A missing launch intent is turned into an exception so it reaches the
                        // same error dialog as other failures.
                        if (i == null)
                            throw new PackageManager.NameNotFoundException();
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        // REORDER_TO_FRONT brings an already running launcher activity forward
                        // instead of starting a new instance.
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        // This screen is finished first so it does not stay behind the app in the
                        // back stack.
                        NotificationViewActivity.this.finish();
                        activity.startActivity(i);
                    } catch (Exception e) {
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setMessage(Utils.getLocalString("cannotOpenTheApp", "Cannot open the app"))
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    // The OK button does nothing beyond closing the dialog.
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .setTitle(Utils.getLocalString("error", "Error"))
                                .create();
                        dialog.show();
                    }

                }
            });
        }
    }
}
