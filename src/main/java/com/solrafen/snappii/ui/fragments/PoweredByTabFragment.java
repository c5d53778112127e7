/*
 * Shows a "powered by" screen with a logo and four buttons: call, email, open the app's store
 * listing, and browse the publisher's apps. Each button starts an outside activity through an
 * intent. The logo and button widths are design sizes multiplied by the config's horizontal scale
 * factor. Any error during setup is logged, and the partly set-up view is still returned.
 */
package com.solrafen.snappii.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.ViewUtils;

public class PoweredByTabFragment extends SnappiiBaseFragment {
    private static final String TAG = PoweredByTabFragment.class.getName();

    private View view;
    private Config config;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.poweredby, container, false);

        try {
            // The config's scale factor sets every width below.
            config = SnappiiApplication.getConfig();

            ViewGroup.LayoutParams p;

            ImageView imgLogo = (ImageView) view.findViewById(R.id.img_powered_logo);
            p = imgLogo.getLayoutParams();
            // The design width times scaleX, truncated to int. For example, 300 × 1.5 gives 450
            // pixels and 300 × 1.33 gives 399.
            p.width = (int) (300.0 * config.getScaleX());
            imgLogo.setLayoutParams(p);

            SystemButton btnCall = (SystemButton) view.findViewById(R.id.btn_poweredby_call);
            btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW on a tel: URI opens the dialer with the number filled in instead
                    // of placing the call.
                    Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:(555) 010 0100"));
                    startActivity(callIntent);
                }
            });

            p = btnCall.getLayoutParams();
            p.width = (int) (130.0 * config.getScaleX());
            btnCall.setLayoutParams(p);

            SystemButton btnEmail = (SystemButton) view.findViewById(R.id.btn_poweredby_email);
            btnEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // EXTRA_EMAIL takes an array of addresses. The chooser lets the user pick the
                    // mail app.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                }
            });

            p = btnEmail.getLayoutParams();
            p.width = (int) (130.0 * config.getScaleX());
            btnEmail.setLayoutParams(p);

            SystemButton btnAppTest = (SystemButton) view.findViewById(R.id.btn_poweredby_apptester);
            btnAppTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The market: scheme opens the listing in the store app.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.solrafen.snappii"));
                    startActivity(myIntent);
                }
            });

            p = btnAppTest.getLayoutParams();
            // Uses the same 300 design width as the logo and store button.
            p.width = (int) (300.0 * config.getScaleX());

            btnAppTest.setLayoutParams(p);

            SystemButton btnAppStore = (SystemButton) view.findViewById(R.id.btn_poweredby_appstore);
            btnAppStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://market.android.com/developer?pub=Snappii"));
                    startActivity(myIntent);
                }
            });

            p = btnAppStore.getLayoutParams();
            p.width = (int) (300.0 * config.getScaleX());
            btnAppStore.setLayoutParams(p);

            localize(view);
        } catch (Exception exc) {
            Log.e(TAG, "PoweredBy tab activity", exc);
        }
        return view;
    }

    /**
     * Sets each button's text from its localization key.
     */
    private void localize(View view) {
        ViewUtils.localizeView(view, R.id.btn_poweredby_call, "poweredByCallUsButton");
        ViewUtils.localizeView(view, R.id.btn_poweredby_email, "poweredByEmailUsButton");
        ViewUtils.localizeView(view, R.id.btn_poweredby_appstore, "poweredByBrowseSnappiiAppsButton");
        ViewUtils.localizeView(view, R.id.btn_poweredby_apptester, "poweredByBuildFreeAppButton");
    }
}
