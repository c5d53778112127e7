/*
 * Hosts a search panel (text field, search button, result list) driven by a SearchButton
 * configuration control. Pressing the button, or receiving a value with non-blank text, starts a
 * search through the requestor: business searches call getBusinessesListFromGoogle, and other
 * searches add " site:" plus the configured website URL and call getSiteFromGoogle. Results come
 * back through an async handler that shows a count toast and fills the list. Tapping a row wraps
 * the chosen Business in a form value and pushes a new form. The control is looked up by controlId
 * on every call, so setControlId must run before setValue, clicks or taps, and setValue must run
 * before onClick, which writes into the value.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SWebViewValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener, SView<SValue> {

    private static final String TAG = SearchView.class.getName();
    private SnappiiFrame frame;
    private SValue value;
    private NewSnappiiRequestor requestor;
    private String controlId;
    private ListView listView;
    private SystemButton btnSearch;
    private EditText txtSearch;

    /**
     * Inflates the layout into this view through the hosting Activity's inflater, so the context
     * must be an Activity or the cast fails; the list, button and text field are then found and
     * wired to this view's listeners.
     */
    public SearchView(Context context) {
        super(context);
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.search_tab_layout, this, true);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        btnSearch = (SystemButton) findViewById(R.id.btn_search);
        txtSearch = (EditText) findViewById(R.id.txt_search);
        btnSearch.setOnClickListener(this);

        localize(this);
    }

    /**
     * Sets the requestor, control id and frame before returning, so the view is ready for
     * setValue.
     */
    public static SView createView(Context context, SearchButton element, NewSnappiiRequestor requestor) {

        SearchView view = new SearchView(context);
        view.setRequestor(requestor);
        view.setControlId(element.getControlId());
        view.setFrame(element.getFrame());

        //hide panel if needed
        if (element.getShowOnlineSwitch().equals("No") && element.getShowSearchBar().equals("No") && element.getSearchType().equals("business"))
            ((RelativeLayout) view.findViewById(R.id.search_tab_panel_layout)).setVisibility(View.GONE);

        return view;
    }

    private void localize(View v) {
        ViewUtils.localizeView(v, R.id.btn_search, "searchButton");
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
        // A non-empty forced match always wins over the stored text. A non-blank result runs the
        // search at once, as if the button were pressed; onClick ignores its View argument.
        this.value = value;
        SearchButton searchButton = (SearchButton) SnappiiApplication.getConfig().getControlById(controlId);
        if (StringUtils.isNotEmpty(searchButton.getForceResultMatch())) {
            txtSearch.setText(searchButton.getForceResultMatch());
        } else {
            txtSearch.setText(value.getTextValue());
        }
        if (StringUtils.isNotBlank(txtSearch.getText())) {
            onClick(SearchView.this);
        }
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String idString) {
        controlId = idString;
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // getValue() must already be set, since its control id keys the new form value.
        SFormValue formValue = new SFormValue(getValue().getControlId());
        SearchButton searchButton = (SearchButton) SnappiiApplication.getConfig().getControlById(getControlId());

        // Rows are Business objects, because renderView fills the list with a
        // NearbyListArrayAdapter built from the handler's result.
        Business business = (Business) listView.getAdapter().getItem(position);

        // For business searches the whole Business goes under "nearby-item"; for any other type
        // only its URL goes under "web-item".
        if ("business".equals(searchButton.getSearchType())) {
            SBusinessValue val = new SBusinessValue();
            val.setControlId("nearby-item");
            val.setBusiness(business);
            formValue.addControlValue(val);
        } else {
            SWebViewValue val = new SWebViewValue();
            val.setControlId("web-item");
            val.setUrl(business.getUrl());
            formValue.addControlValue(val);
        }
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    @Override
    public void onClick(View v) {
        SearchButton searchButton = (SearchButton) SnappiiApplication.getConfig().getControlById(getControlId());

        // Copies the typed text into the value first, so the query sent and the stored value
        // match.
        getValue().setTextValue(txtSearch.getText().toString());
        BaseAsyncHandler<List<Business>> handler = new BaseAsyncHandler<List<Business>>() {
            @Override
            public void onSuccess(List<Business> businessList) {
                renderView(businessList);
            }
        };


        // Business searches are sent even when the text is blank, while site searches are skipped
        // on blank text and leave the list unchanged.
        if ("business".equals(searchButton.getSearchType())) {
            requestor.getBusinessesListFromGoogle(getValue().getTextValue(), handler);
        } else {

            if (StringUtils.isNotBlank(getValue().getTextValue())) {
                // For example, the text "pizza" with website URL W gives "pizza site:W".
                String query = getValue().getTextValue() + " site:" + searchButton.getWebsiteUrl();
                requestor.getSiteFromGoogle(query, handler);
            }
        }
    }

    /**
     * The toast reads, for three results, "3 business loaded" for business searches or "3 items
     * loaded" otherwise. Each call then replaces the list's adapter.
     */
    private void renderView(List<Business> businessList) {
        SearchButton searchButton = (SearchButton) SnappiiApplication.getConfig().getControlById(getControlId());

        StringBuilder sb = new StringBuilder();
        sb.append(businessList.size());
        sb.append("business".equals(searchButton.getSearchType()) ? " business " : " items ");
        sb.append("loaded");

        Toast.makeText(getContext(), sb.toString(), Toast.LENGTH_LONG).show();

        NearbyListArrayAdapter arrayAdapter = new NearbyListArrayAdapter(getContext(), businessList);
        listView.setAdapter(arrayAdapter);
    }
}
