/*
 * Holds the configuration of a button that opens an RSS reader tab: a tab id and type, a URL, and
 * a field id for the URL. The string fields start as empty strings and the field id as
 * FieldId.EMPTY. The copy constructor copies the base button state first and then these four
 * fields.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * Snapapp Button to open RSSReader tab(control)
 *
 */
public class RSSReaderButton extends SnappiiButton {

    // config properties
    private String tabId = "";
    private String tabType = "";
    private String url = "";
    private FieldId urlFieldId = FieldId.EMPTY;


    public RSSReaderButton(SnappiiButton button) {
        super(button);
    }

    public RSSReaderButton(String controlId) {
        super();
        setControlId(controlId);
    }

    /**
     * Delegates to the SnappiiButton copy constructor for the shared properties, then copies the
     * four RSS fields, which the base copy does not touch.
     */
    public RSSReaderButton(RSSReaderButton button) {
        this((SnappiiButton) button);
        tabId = button.tabId;
        tabType = button.tabType;
        url = button.url;
        urlFieldId = button.urlFieldId;
    }


    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public String getTabType() {
        return tabType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrlFieldId(FieldId urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    /**
     * Returns the id string of the stored FieldId, not the FieldId itself.
     */
    public String getUrlFieldId() {
        return urlFieldId.getId();
    }

}
