/*
 * A button that also carries a community explanation title and message and a flag that blocks
 * adding discussions. Both constructors start these at empty strings and false.
 */
package com.solrafen.snappii.config.controls;

public class CommunityControl extends SnappiiButton {

    private String explainCommunityMessage;

    private String explainCommunityTitle;

    private boolean disableAddDiscussions;

    public CommunityControl(SnappiiButton snappiiButton) {
        super(snappiiButton);
        explainCommunityMessage = "";
        explainCommunityTitle = "";
        disableAddDiscussions = false;
    }

    /**
     * Sets only the control id; every other button setting keeps the superclass no-argument
     * defaults.
     */
    public CommunityControl (String controlId) {
        this.setControlId(controlId);
        explainCommunityMessage = "";
        explainCommunityTitle = "";
        this.disableAddDiscussions = false;
    }

    public String getExplainCommunityMessage() {
        return explainCommunityMessage;
    }

    public void setExplainCommunityMessage(String explainCommunityMessage) {
        this.explainCommunityMessage = explainCommunityMessage;
    }

    public String getExplainCommunityTitle() {
        return explainCommunityTitle;
    }

    public void setExplainCommunityTitle(String explainCommunityTitle) {
        this.explainCommunityTitle = explainCommunityTitle;
    }

    public void setDisableAddDiscussions(boolean disableAddDiscussions) {
        this.disableAddDiscussions = disableAddDiscussions;
    }

    public boolean getDisableAddDiscussions() {
        return this.disableAddDiscussions;
    }
}
