/*
 * Keeps how a web view gets its content, from a URL, inline HTML or a zip file with an index path,
 * plus a code source setting and two flags for opening in a new web tab and showing a PDF viewer.
 * copyTo copies all seven fields after the base fields, and clone uses it before setting the new
 * id.
 */
package com.solrafen.snappii.values;

/**
 * Value of a web view: a url, inline html or a zipped html bundle, and how it is shown.
 */
public class SWebViewValue extends SValue {

    private String url;
    private String html;
    /**
     * Code source text, kept and copied as given.
     */
    private String codeSource;
    private String zipFileUrl;
    /**
     * Path of the start page, kept next to the zip file URL.
     */
    private String indexPath;
    private boolean newWebTab;
    /**
     * Both flags start false.
     */
    private boolean pdfViewer;

    public SWebViewValue() {
    }

    public SWebViewValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SWebViewValue other) {
        super.copyTo(other);
        other.url = url;
        other.html = html;
        other.codeSource = codeSource;
        other.zipFileUrl = zipFileUrl;
        other.indexPath = indexPath;
        other.newWebTab = newWebTab;
        other.pdfViewer = pdfViewer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(String codeSource) {
        this.codeSource = codeSource;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    public void setZipFileUrl(String zipFileUrl) {
        this.zipFileUrl = zipFileUrl;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    public boolean isNewWebTab() {
        return newWebTab;
    }

    public void setNewWebTab(boolean newWebTab) {
        this.newWebTab = newWebTab;
    }

    public boolean isPDFViewer() {
        return pdfViewer;
    }

    public void setPDFViewer(boolean pdfViewer) {
        this.pdfViewer = pdfViewer;
    }

    @Override
    public SWebViewValue clone(String newControlId) {
        SWebViewValue cloned = new SWebViewValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        // The no-argument constructor gives no id, so the new id is set after copying.
        return cloned;
    }
}
