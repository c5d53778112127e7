/*
 * Holds the configuration of a search control: the search type, an initial navigation bar title,
 * display options, text labels, a website URL and a preset array of SearchResult entries. It
 * overrides the control id accessors to keep the id in its own field, so getControlId here returns
 * that field as is, instead of the base class's mapping of null to an empty string. The on/off
 * options are stored as the strings "Yes" and "No", not as booleans.
 */
package com.solrafen.snappii.config.controls;

public class SearchButton extends SnappiiButton {
    public static final String BUSINESS_SEARCH_TYPE = "business";

    //Config properties
    private String controlId = "";
    private String initNavigationBarTitle = "";
    /**
     * Defaults to the business search type.
     */
    private String searchType = BUSINESS_SEARCH_TYPE;
    private String showOnlineSwitch = "No";
    private String showSearchBar = "Yes";
    private String findDestinationText = "";
    private String forceResultMatch = "";
    private String searchRestrictionText = "";
    private String websiteUrl = "";
    /**
     * Null until setSearchResults is called, so callers must handle a null array.
     */
    private SearchResult[] searchResults = null;

    public SearchButton(SnappiiButton button) {
        super(button);
        // Needed because super(button) copies the id into the base class's field, which the
        // overridden getControlId does not read; without this call the id would stay empty.
        setControlId(button.getControlId());
    }

    public SearchButton(String controlId) {
        super();
        setControlId(controlId);
    }

    /**
     * Stores into this class's own field; a null id is kept and returned as null, unlike in the
     * base class.
     */
    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    public void setInitNavigationBarTitle(String initNavigationBarTitle) {
        this.initNavigationBarTitle = initNavigationBarTitle;
    }

    public String getInitNavigationBarTitle() {
        return initNavigationBarTitle;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setShowOnlineSwitch(String showOnlineSwitch) {
        this.showOnlineSwitch = showOnlineSwitch;
    }

    public String getShowOnlineSwitch() {
        return showOnlineSwitch;
    }

    public void setShowSearchBar(String showSearchBar) {
        this.showSearchBar = showSearchBar;
    }

    public String getShowSearchBar() {
        return showSearchBar;
    }

    public void setFindDestinationText(String findDestinationText) {
        this.findDestinationText = findDestinationText;
    }

    public String getFindDestinationText() {
        return findDestinationText;
    }

    public void setForceResultMatch(String forceResultMatch) {
        this.forceResultMatch = forceResultMatch;
    }

    public String getForceResultMatch() {
        return forceResultMatch;
    }

    public void setSearchRestrictionText(String searchRestrictionText) {
        this.searchRestrictionText = searchRestrictionText;
    }

    public String getSearchRestrictionText() {
        return searchRestrictionText;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setSearchResults(SearchResult[] searchResults) {
        this.searchResults = searchResults;
    }

    public SearchResult[] getSearchResults() {
        return searchResults;
    }
}
