/*
 * Shows one business as a vertical, scrollable list of texts and buttons and lets the user act on
 * it. setValue draws the business at once and, if it has a Google reference, asks for details and
 * draws again with the richer record. showBusiness rebuilds the whole content each time. Text rows
 * that carry an Intent open the matching app when tapped, buttons push the map or review forms,
 * and the favorites button writes to shared preferences.
 */
package com.solrafen.snappii.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.Email;
import com.solrafen.snappii.config.controls.Phone;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SBusinessListValue;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * One business: logo, name, description, addresses, phones, emails and site (each opens the
 * matching app), with buttons to show it on the map, read its reviews and keep it in favorites.
 */
public class NearbyItemView extends ScrollView implements SView<SBusinessValue> {

    private static final String TAG = NearbyItemView.class.getSimpleName();

    private String controlId;
    private SnappiiFrame frame;
    private SBusinessValue value;
    /**
     * Used only for the details request; createView sets it.
     */
    private NewSnappiiRequestor requestor;
    /**
     * The ScrollView's single child; showBusiness empties and refills it.
     */
    private final LinearLayout content;

    public NearbyItemView(Context context) {
        super(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in raw pixels.
        content.setPadding(16, 16, 16, 16);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Always bound to the nearby item control, with its frame taken from that control in the
     * config.
     */
    public static SView createView(Context context, NewSnappiiRequestor requestor) {
        NearbyItemView view = new NearbyItemView(context);
        view.requestor = requestor;
        view.setControlId(Config.ADDITIONAL_CONTROL_NEARBY_ITEM);
        view.setFrame(SnappiiApplication.getConfig().getControlById(Config.ADDITIONAL_CONTROL_NEARBY_ITEM).getFrame());
        return view;
    }

    @Override
    public void setValue(SBusinessValue value) {
        this.value = value;
        final Business business = value.getBusiness();
        // No business clears the content but keeps the value.
        if (business == null) {
            content.removeAllViews();
            return;
        }
        showBusiness(business);
        if (StringUtils.isNotBlank(business.getGoogleReference())) {
            requestor.getBusinessDetailsFromGoogle(business, new BaseAsyncHandler<Business>() {
                @Override
                public void onSuccess(Business detailed) {
                    // Identity check: the reply is drawn only if the view still holds the same
                    // business object, so a late reply for an earlier value does not replace a
                    // newer one.
                    if (NearbyItemView.this.value.getBusiness() == business) {
                        showBusiness(detailed);
                    }
                }
            });
        }
    }

    private void showBusiness(final Business business) {
        // Cleared first because this may run twice per value: once for the basic record and once
        // for the details.
        content.removeAllViews();
        Config config = SnappiiApplication.getConfig();
        if (StringUtils.isNotBlank(business.getLogo())) {
            ImageView logo = new ImageView(getContext());
            logo.setAdjustViewBounds(true);
            // The logo is at most a quarter of the screen height, for example 480 pixels on a
            // screen 1920 pixels tall; adjustViewBounds keeps its aspect ratio.
            logo.setMaxHeight(getResources().getDisplayMetrics().heightPixels / 4);
            ImageLoader.getInstance().displayImage(business.getLogo(), logo);
            content.addView(logo);
        }
        TextView name = addText(business.getName(), null);
        name.setTextSize(22);
        // The name is set at 22 sp in the list header colour from the config.
        name.setTextColor(config.getListHeaderColor().toColor());
        addText(business.getDescription(), null);
        if (business.getAddresses() != null) {
            for (Address address : business.getAddresses()) {
                final String text = address.toString();
                // Each address opens a map app at its coordinates, with the encoded address text
                // as the query; for example, "geo:40.7,-74.0?q=1%20Main%20St".
                addText(text, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + address.getLatitude() + "," + address.getLongitude()
                        + "?q=" + Uri.encode(text))));
            }
        }
        if (business.getPhones() != null) {
            for (Phone phone : business.getPhones()) {
                // A number missing from the JSON comes back null and is skipped by the blank
                // check.
                String number = jsonString(phone, "number");
                if (StringUtils.isNotBlank(number)) {
                    addText(number, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
                }
            }
        }
        if (business.getEmails() != null) {
            for (Email email : business.getEmails()) {
                String address = jsonString(email, "email");
                if (StringUtils.isNotBlank(address)) {
                    addText(address, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
                }
            }
        }
        if (StringUtils.isNotBlank(business.getUrl())) {
            addText(business.getUrl(), new Intent(Intent.ACTION_VIEW, Uri.parse(business.getUrl())));
        }

        // The map and reviews buttons appear only when there is at least one address; the
        // favorites button always appears.
        if (business.getAddresses() != null && !business.getAddresses().isEmpty()) {
            addButton(Utils.getLocalString("mapButton", "Map"), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SBusinessListValue mapValue = new SBusinessListValue();
                    mapValue.setControlId(Config.ADDITIONAL_CONTROL_NEARBY_MAP_VIEW);
                    // The map gets a one-item list holding just this business.
                    List<Business> data = new ArrayList<Business>();
                    data.add(business);
                    mapValue.setData(data);
                    SFormValue formValue = new SFormValue(Config.ADDITIONAL_CONTROL_NEARBY_MAP_VIEW_WRAPPER);
                    formValue.addControlValue(mapValue);
                    SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_MAP_VIEW_ENTER);
                }
            });
            addButton(Utils.getLocalString("reviewsButton", "Reviews"), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SBusinessValue reviewValue = new SBusinessValue();
                    reviewValue.setControlId(Config.ADDITIONAL_CONTROL_REVIEW_LIST);
                    reviewValue.setBusiness(business);
                    SFormValue formValue = new SFormValue(Config.ADDITIONAL_CONTROL_REVIEW_LIST_WRAPPER);
                    formValue.addControlValue(reviewValue);
                    SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_REVIEW_LIST_ENTER);
                }
            });
        }
        addButton(Utils.getLocalString("addToFavoritesButton", "Add to favorites"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                addToFavorites(business);
            }
        });
    }

    /**
     * Phones and emails expose their fields only through their JSON form.
     */
    private static String jsonString(Object phoneOrEmail, String key) {
        try {
            // Anything that is not a Phone is cast to Email.
            return phoneOrEmail instanceof Phone ? ((Phone) phoneOrEmail).getJson().getString(key)
                    : ((Email) phoneOrEmail).getJson().getString(key);
        } catch (JSONException e) {
            // A missing or wrongly typed key is logged and gives null, which the callers treat as
            // blank.
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    private TextView addText(String text, final Intent intent) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(SnappiiApplication.getConfig().getListTextColor().toColor());
        textView.setPadding(0, 8, 0, 8);
        if (intent != null) {
            // Linked rows use a fixed colour in place of the list text colour.
            textView.setTextColor(0xff1e5eb5);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // If no app can handle the intent, the tap is only logged.
                        Log.e(TAG, e.toString());
                    }
                }
            });
        }
        content.addView(textView);
        return textView;
    }

    private void addButton(String title, OnClickListener listener) {
        SystemButton button = new SystemButton(getContext());
        button.setText(title);
        button.setOnClickListener(listener);
        // Buttons span the full width.
        content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Favorites are kept as "biz0".."biz{bizcount-1}" in the "favorites" preferences, the store
     * FavoritesView reads; a business already kept (same id and name) is not added twice.
     */
    private void addToFavorites(Business business) {
        SharedPreferences settings = PreferencesDelegate.getSharedPreferences("favorites");
        int count = settings.getInt("bizcount", 0);
        for (int i = 0; i < count; i++) {
            // A missing slot falls back to the default given here, and entries that parse to null
            // are skipped.
            Business stored = Business.getBusinessFromJson(settings.getString("biz" + i, ""));
            // Both id and name must match; StringUtils.equals treats two nulls as equal.
            if (stored != null && StringUtils.equals(stored.getId(), business.getId()) && StringUtils.equals(stored.getName(), business.getName())) {
                Toast.makeText(getContext(), Utils.getLocalString("alreadyInFavorites", "Already in favorites"), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The new entry goes into the next free slot, and the count rises by one in the same edit;
        // for example, with bizcount 3 it writes biz3 and sets bizcount to 4. apply saves without
        // blocking the caller.
        settings.edit().putString("biz" + count, business.getJson()).putInt("bizcount", count + 1).apply();
        Toast.makeText(getContext(), Utils.getLocalString("addedToFavorites", "Added to favorites"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public SBusinessValue getValue() {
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
     * Ignored; this view raises no events.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }
}
