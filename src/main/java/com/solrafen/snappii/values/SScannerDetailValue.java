/*
 * Keeps the code content for the scanner detail screen with two switches: whether actions are
 * hidden and whether the front camera is used. copyTo copies all three into a clone, which then
 * takes the new control id.
 */
package com.solrafen.snappii.values;

/**
 * Value of the scanner detail screen: the scanned or configured code content and scanner options.
 */
public class SScannerDetailValue extends SValue {

    /**
     * Code content; null until set.
     */
    private String content;
    private boolean notShowActions;
    /**
     * Both flags start false: actions shown, back camera.
     */
    private boolean useFrontCamera;

    public SScannerDetailValue() {
    }

    protected final void copyTo(SScannerDetailValue other) {
        super.copyTo(other);
        other.content = content;
        other.notShowActions = notShowActions;
        other.useFrontCamera = useFrontCamera;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isNotShowActions() {
        return notShowActions;
    }

    public void setNotShowActions(boolean notShowActions) {
        this.notShowActions = notShowActions;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    @Override
    public SScannerDetailValue clone(String newControlId) {
        SScannerDetailValue cloned = new SScannerDetailValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        // The no-argument constructor gives no id; the one passed in is set after copying.
        return cloned;
    }
}
