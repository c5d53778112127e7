/*
 * Extends the universal form control with PDF form settings: a template, a URL field id, a flag
 * for uploading one's own PDF, help mode and URL, and a map from PDF field names to data source
 * fields. The two-argument constructor runs the parent constructor and then parse, which reads
 * each optional key from the control JSON. The static helpers find a PdfFormControl in one of
 * three places: the control itself, its single child, or the first page of a universal form shown
 * fullscreen. The getActions override drops email actions from the parent's list.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.HelpMessageMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfFormControl extends UniversalFormControl {

    private boolean importFormAnotherApp = false;
    private String pdfFormTemplate;
    private HelpMessageMode helpMessageMode;
    private String helpMessageUrl;

    private String pdfUrlFieldId;

    /**
     * Defaults to true, while isControlForEdit and importFormAnotherApp default to false.
     */
    private boolean showDefaultControlAction = true;

    /**
     * Stays null unless the JSON has dataSourceSubmitMapping, so getPdfFormDataMappings can return
     * null.
     */
    private Map<String, PdfFormDataMapping> pdfFormDataMappings = null;

    private boolean isControlForEdit = false;

    public PdfFormControl() {
    }

    public PdfFormControl(SnappiiButton ctrl, JsonObject ctrlObj) {
        super(ctrl);
        parse(ctrlObj);
    }

    /**
     * Every key is optional and is read only when present; missing keys leave the field at its
     * default.
     */
    private void parse(JsonObject ctrlObj) {
        if (ctrlObj.has("pdfFormTemplate")) {
            String pdfFormTemplate = ctrlObj.get("pdfFormTemplate").getAsString();
            setPdfFormTemplate(pdfFormTemplate);
        }
        if (ctrlObj.has("pdfUrlFieldId")) {
            String pdfUrlId = ctrlObj.get("pdfUrlFieldId").getAsString();
            // Removes every '<' and '>' anywhere in the value, so "<Field1>" becomes "Field1" and
            // "a<b>c" becomes "abc".
            pdfUrlId = pdfUrlId.replace("<", "");
            pdfUrlId = pdfUrlId.replace(">", "");

            setPdfUrlFieldId(pdfUrlId);
        }
        if (ctrlObj.has("allowToUploadOwnPdf")) {
            // Only the integer 1 enables upload; any other number disables it.
            setImportFormAnotherApp(ctrlObj.get("allowToUploadOwnPdf").getAsInt() == 1);
        }

        if (ctrlObj.has("helpMode")) {
            // When helpMode is present, helpMessageUrl is read without a check, so it must be
            // present too.
            setHelpMessageMode(HelpMessageMode.fromInt(ctrlObj.get("helpMode").getAsInt()));
            setHelpMessageUrl(ctrlObj.get("helpMessageUrl").getAsString());
        }

        if (ctrlObj.has("dataSourceSubmitMapping")) {
            pdfFormDataMappings = new HashMap<String, PdfFormDataMapping>();
            JsonArray dataSourceSubmitMapping = ctrlObj.getAsJsonArray("dataSourceSubmitMapping");
            for (int i = 0; i < dataSourceSubmitMapping.size(); i++) {
                JsonObject dataMappingJson = dataSourceSubmitMapping.get(i).getAsJsonObject();
                PdfFormDataMapping dataMapping = PdfFormDataMapping.fromJson(dataMappingJson);
                // Entries whose data source field is the marker value are skipped. The rest are
                // keyed by PDF field name, so when two entries share a PDF field the later one
                // wins.
                if (!dataMapping.dontUse()) {
                    pdfFormDataMappings.put(dataMapping.getInputFieldId(), dataMapping);
                }
            }
        }
    }

    public void matchDataSourceTypes(Config config) {

    }

    public String getPdfFormTemplate() {
        return pdfFormTemplate;
    }

    public void setPdfFormTemplate(String pdfFormTemplate) {
        this.pdfFormTemplate = pdfFormTemplate;
    }

    public String getPdfUrlFieldId() {
        return pdfUrlFieldId;
    }

    public void setPdfUrlFieldId(String pdfUrlFieldId) {
        this.pdfUrlFieldId = pdfUrlFieldId;
    }

    /**
     * The null check matters because getPdfControl calls methods on control when it is not itself
     * a PdfFormControl.
     */
    public static boolean isPdfFormControl(SnappiiButton control) {
        return control != null && PdfFormControl.getPdfControl(control) != null;
    }

    @Override
    public List<FormAction> getActions() {
        // Works on a copy of the parent's list, so removing entries does not change the list the
        // parent returns.
        List<FormAction> result = new ArrayList<FormAction>(super.getActions());

        Iterator<FormAction> formActionIterator = result.iterator();
        while (formActionIterator.hasNext()) {
            FormAction action = formActionIterator.next();
            // Removes only actions whose type is exactly "email"; every other action stays in its
            // original order.
            if (action.getActionType().equals("email")) {
                formActionIterator.remove();
            }
        }

        return result;
    }

    /**
     * Checks three places in order and returns the first match, or null if none matches. The
     * control must not be null, since the second check calls getControls on it.
     */
    public static PdfFormControl getPdfControl(SnappiiButton control) {
        PdfFormControl resultControl = null;

        if (control instanceof PdfFormControl) {
            resultControl = (PdfFormControl) control;
        } else if (control.getControls() != null && control.getControls().size() == 1 && control.getControls().get(0) instanceof PdfFormControl) {
            resultControl = (PdfFormControl) control.getControls().get(0);
        } else if(control instanceof UniversalFormControl) {
            PdfFormControl pdfForm = getFullscreenPdfForm((UniversalFormControl) control);
            resultControl = pdfForm;
        }

        return resultControl;
    }

    private static PdfFormControl getFullscreenPdfForm(UniversalFormControl control) {
        if (!control.getPages().isEmpty()) {
            // Only the first page is scanned, and its list is cast without a type check.
            List<SnappiiButton> pageControls = (List) control.getPages().get(0);
            for (SnappiiButton button : pageControls) {
                // Returns the first PdfFormControl on that page whose frame type is
                // FULLSCREEN_VIEW; embedded PDF controls are passed over.
                if ((button instanceof PdfFormControl) && ((PdfFormControl) button).getFrameType() == FrameType.FULLSCREEN_VIEW) {
                    return (PdfFormControl) button;
                }
            }
        }
        return null;
    }

    /**
     * Always false for this type, whatever the parent would return.
     */
    @Override
    public boolean isAllowUserChooseFormat() {
        return false;
    }

    public boolean isControlForEdit() {
        return isControlForEdit;
    }

    public void setControlForEdit(boolean controlForEdit) {
        isControlForEdit = controlForEdit;
    }

    public boolean isImportFormAnotherApp() {
        return importFormAnotherApp;
    }

    public void setImportFormAnotherApp(boolean importFormAnotherApp) {
        this.importFormAnotherApp = importFormAnotherApp;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }

    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }

    public boolean isShowDefaultControlAction() {
        return showDefaultControlAction;
    }

    public void setShowDefaultControlAction(boolean showDefaultControlAction) {
        this.showDefaultControlAction = showDefaultControlAction;
    }

    public Map<String, PdfFormDataMapping> getPdfFormDataMappings() {
        return pdfFormDataMappings;
    }

}
