/*
 * Turns a list of CommunityResponse objects into list rows, each showing the responder's name, the
 * text and the date in colors from the app Config and in the app typeface. Rows alternate between
 * the main and alternate list background colors by position, and addResponse puts a new response
 * at the top and makes the list redraw.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.utils.StylingUtils;

import java.util.List;

public class ResponseArrayAdapter extends ArrayAdapter<CommunityResponse> {
  private final Context context;
  private final List<CommunityResponse> values;
  /**
   * Read once in the constructor, so every row uses the Config that was current when the adapter
   * was built.
   */
  private Config config;

  public ResponseArrayAdapter(Context context, List<CommunityResponse> values) {
    super(context, R.layout.response_item_layout, values);
    this.context = context;
    // The same list handed to the superclass, so addResponse changes the rows the adapter reports.
    this.values = values;
    config = SnappiiApplication.getConfig();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
                                                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call and convertView is never used, so no row carries text
    // from an earlier position.
    View rowView = inflater.inflate(R.layout.response_item_layout, parent, false);

    // Even positions (0, 2, ...) take the main background and odd ones the alternate.
    if(position%2 == 0) {
      rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()));
    } else {
      rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
    }

    CommunityResponse resp = values.get(position);
    Typeface appTypeFace = StylingUtils.getAppTypeFace();

    TextView txtUser = (TextView)rowView.findViewById(R.id.txt_response_item_user);
    txtUser.setText(resp.getUser().getName());
    txtUser.setTextColor(config.getListHeaderColor().toColor());
    txtUser.setTypeface(appTypeFace);

    TextView txtText = (TextView)rowView.findViewById(R.id.txt_response_item_text);
    txtText.setText(resp.getText());
    txtText.setTextColor(config.getListTextColor().toColor());
    txtText.setTypeface(appTypeFace);

    TextView txtDate = (TextView)rowView.findViewById(R.id.txt_response_item_date);
    txtDate.setText(resp.getDate());
    txtDate.setTextColor(config.getListTextColor().toColor());
    txtDate.setTypeface(appTypeFace);

    return rowView;
  }

  public void addResponse(CommunityResponse communityResponse) {
    // Index 0 puts the newest response first and shifts every other response down one position, so
    // each old row's background color flips.
    values.add(0, communityResponse);
    notifyDataSetChanged();
  }
}
