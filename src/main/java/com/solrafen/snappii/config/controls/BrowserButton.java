/*
 * Holds the settings of a control that shows web content: a direct URL or HTML string, ids of
 * fields that can supply them, zip-package details (download URL, code source, index path, type)
 * and two flags. Every constructor takes the FileManager from the application singleton, so
 * SnappiiApplication.getInstance() must already return an instance when one is built. The static
 * helpers let callers treat either a BrowserButton, or a container wrapping exactly one, as a
 * browser control.
 */
package com.solrafen.snappii.config.controls;

import android.app.Activity;
import android.webkit.WebView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;

import java.util.HashMap;

public class BrowserButton extends SnappiiButton {
    private static final String TAG = BrowserButton.class.getName();

    private String url = "";
    private String html = "";
    private String urlFieldId = "";
    private String htmlFieldId = "";

    /**
     * Type string that marks web content delivered as a zip file; setType stores any string as
     * given, without comparing it to this constant.
     */
    public static final String ZIP_TYPE = "Zip file";

    private String zipFileUrl = "";
    private String codeSource = "";
    private String indexPath = "";
    private String type = "";

    /**
     * Stays null until setData is given a map, so callers of getData must allow for null.
     */
    private HashMap<String, String> data = null;

    private boolean newWebTab;
    private boolean fileDownload;
    /**
     * parentActivity and webView start null and are not carried over by the copy constructor.
     */
    private Activity parentActivity = null;
    private WebView webView = null;
    private FileManager fileManager;

    public BrowserButton(SnappiiButton button) {
        super(button);
        fileManager = SnappiiApplication.getInstance().getFileManager();
    }

    /**
     * Builds a bare button with only its control id: all content strings stay empty and both flags
     * are false.
     */
    public BrowserButton(String controlId) {
        setControlId(controlId);
        fileManager = SnappiiApplication.getInstance().getFileManager();
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public void setData(HashMap<String, String> data) {
        this.data = data;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Copies the base data through the SnappiiButton constructor, then the browser fields one by
     * one. The data map reference is shared, so changing entries through one button shows in the
     * other; the strings are immutable, so sharing them has no such effect.
     */
    public BrowserButton(BrowserButton button) {
        this((SnappiiButton) button);
        this.url = button.url;
        this.html = button.html;
        this.urlFieldId = button.urlFieldId;
        this.htmlFieldId = button.htmlFieldId;
        this.zipFileUrl = button.zipFileUrl;
        this.codeSource = button.codeSource;
        this.indexPath = button.indexPath;
        this.type = button.type;
        this.data = button.data;
        this.newWebTab = button.newWebTab;
        this.fileDownload = button.fileDownload;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    public void setUrlFieldId(String urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public String getUrlFieldId() {
        return urlFieldId;
    }

    public void setHtmlFieldId(String htmlFieldId) {
        this.htmlFieldId = htmlFieldId;
    }

    public String getHtmlFieldId() {
        return htmlFieldId;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    public void setZipFileUrl(String zipFileUrl) {
        this.zipFileUrl = zipFileUrl;
    }

    public String getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(String codeSource) {
        this.codeSource = codeSource;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isNewWebTab() {
        return newWebTab;
    }

    public void setNewWebTab(boolean newWebTab) {
        this.newWebTab = newWebTab;
    }

    public boolean isFileDownload() {
        return fileDownload;
    }

    public void setFileDownload(boolean fileDownload) {
        this.fileDownload = fileDownload;
    }

    /**
     * Returns the control itself when it is a BrowserButton. Otherwise it returns the only child,
     * when getControls holds exactly one element and that element is a BrowserButton. A container
     * with two children yields null even if both are browser buttons, and so does an empty or null
     * child list. control must be non-null: a null fails instanceof, and getControls is then
     * called on it.
     */
    public static BrowserButton getBrowserControl(SnappiiButton control) {
        if (control instanceof BrowserButton) {
            return (BrowserButton) control;
        } else if (
                control.getControls() != null
                && control.getControls().size() == 1
                && control.getControls().get(0) instanceof BrowserButton
                ) {
            return (BrowserButton) control.getControls().get(0);
        }
        return null;
    }

    /**
     * True exactly when getBrowserControl finds a browser control, so the same one-child rule
     * applies.
     */
    public static boolean isBrowserControl(SnappiiButton control) {
        return getBrowserControl(control) != null;
    }
}
