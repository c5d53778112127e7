/*
 * Holds settings for a code-scanning form input: the fields that receive the code's data and
 * image, the image parameter name, the last scan result, and flags for QR mode and the front
 * camera. The button constructor gives the field ids and parameter name non-null defaults.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.values.SImageValue;

public class CodeInput extends FormInput {

    private static final String TAG = CodeInput.class.getSimpleName();

    /**
     * These keys are public and are not read anywhere in this class.
     */
    public static final String CODE_DATA_VALUE = "codeData";
    public static final String CODE_IMAGE_VALUE = "codeImage";

    public static final String CODE_DATA_FIELD_ID = "codeDataFieldId";
    public static final String CODE_IMAGE_FIELD_ID = "codeImageFieldId";
    public static final String CODE_IMAGE_PARAMETER = "imageParameterName";

    /**
     * The name is kept in this class's own field, which getName and setName override to use.
     */
    private String name = "";
    private String parameterImageName;
    private FieldId codeDataFieldId;
    private FieldId codeImageFieldId;
    /**
     * Null until setScanCodeResult is called.
     */
    private SImageValue scanCodeResult;
    /**
     * Starts false, the Java default, because the constructor does not set it.
     */
    private boolean isQRCode;
    private boolean useFrontCamera;

    public CodeInput(SnappiiButton button) {
        super(button);
        parameterImageName = "";
        codeDataFieldId = FieldId.EMPTY;
        codeImageFieldId = FieldId.EMPTY;
        useFrontCamera = false;
    }

    public String getParameterImageName() {
        return parameterImageName;
    }

    public void setParameterImageName(String parameterImageName) {
        this.parameterImageName = parameterImageName;
    }

    public FieldId getCodeDataFieldId() {
        return codeDataFieldId;
    }

    public void setCodeDataFieldId(FieldId codeDataFieldId) {
        this.codeDataFieldId = codeDataFieldId;
    }

    public FieldId getCodeImageFieldId() {
        return codeImageFieldId;
    }

    public void setCodeImageFieldId(FieldId codeImageFieldId) {
        this.codeImageFieldId = codeImageFieldId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public SImageValue getScanCodeResult() {
        return scanCodeResult;
    }

    public void setScanCodeResult(SImageValue scanCodeResult) {
        this.scanCodeResult = scanCodeResult;
    }

    public boolean isQRCode() {
        return isQRCode;
    }

    public void setQRCode(boolean QRCode) {
        isQRCode = QRCode;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }
}
