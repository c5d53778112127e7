/*
 * Holds a form's child values, keyed by control id. The form is itself a value, so forms can nest.
 * Adding a value replaces any earlier one with the same id. Lookup searches only the top level
 * unless asked to go into nested forms, while removal always searches nested forms. The form also
 * builds login and sign-up transfer objects by walking its configured control's pages and reading
 * the matching child texts. toString joins the filled form-input texts. Mode, datasource item and
 * parent id are copied on clone; the state bundle is not.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.transferobjects.LoginValue;
import com.solrafen.snappii.network.transferobjects.SignUpValue;
import com.solrafen.snappii.ui.view.StateBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SFormValue extends SValue implements Serializable {

    private static final long serialVersionUID = 248234512345L;
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ADD = 1;
    public static final int MODE_EDIT = 2;
    /**
     * Holds one of the MODE_ constants; MODE_DEFAULT is 0.
     */
    private int mode = MODE_DEFAULT;
    private DatasourceItem datasourceItem = DatasourceItem.createEmpty();
    /**
     * Transient, so the state bundle is never serialized. A deserialized form has null here,
     * because field initializers do not run during deserialization. copyTo does not copy it
     * either.
     */
    private transient StateBundle stateBundle = new StateBundle();
    private String parentControlId = "";
    private final List<SValue> values = new ArrayList<SValue>();

    /**
     * Marks int results that hold one of the MODE_ constants. It declares no members and checks
     * nothing.
     */
    public @interface FormMode {
    }

    public SFormValue(String controlId) {
        super(controlId);
    }

    /**
     * The other form's children are cleared and replaced with clones that keep their own ids, so
     * the child values are not shared. The datasource item is shared by reference.
     */
    protected final void copyTo(SFormValue other) {
        super.copyTo(other);
        other.mode = mode;
        other.values.clear();
        for (SValue value : values) {
            other.values.add(value.clone(value.getControlId()));
        }
        other.datasourceItem = this.datasourceItem;
        other.parentControlId = this.parentControlId;
    }

    public SFormValue() {
        this("");
    }

    /**
     * A null value is ignored. The recursive remove runs before the append, so if no top-level
     * child has this id, a nested form's child with the id is removed instead. Example: with
     * children [A, Sub{B}], adding B removes B from Sub and appends B at the top level.
     */
    public void addControlValue(SValue sValue) {
        if (sValue != null) {
            synchronized (values) {
                String controlId = sValue.getControlId();
                removeValueByControlId(controlId);
                values.add(sValue);
            }
        }
    }

    /**
     * Each item goes through addControlValue, so when two items share an id the later one replaces
     * the earlier.
     */
    public void addControlValues(Collection<SValue> values) {
        for (SValue value : values) {
            addControlValue(value);
        }
    }

    /**
     * Returns the live list, not a copy. Code that iterates or changes it does so without the lock
     * that add and lookup use.
     */
    public List<SValue> getValues() {
        return values;
    }

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public SValue getValueByControlId(String controlId) {
        return getValueByControlId(controlId, false);
    }

    /**
     * Returns the first match in list order, or null. The controlId must be non-null. The nested
     * search uses the one-argument form, so it reaches only the direct children of nested forms,
     * not deeper levels.
     */
    public SValue getValueByControlId(String controlId, boolean recursive) {
        SValue resultValue = null;
        synchronized (values) {
            for (SValue value : values) {
                if (controlId.equals(value.getControlId())) {
                    resultValue = value;

                } else if (recursive && value instanceof SFormValue) {
                    resultValue = ((SFormValue) value).getValueByControlId(controlId);
                }

                if (resultValue != null) {
                    break;
                }
            }
        }
        return resultValue;
    }

    /**
     * Unlike lookup, removal goes through nested forms at every depth, and it stops at the first
     * value removed. It takes no lock itself; addControlValue calls it while holding the lock.
     */
    public SValue removeValueByControlId(String controlId) {
        SValue resultValue = null;
        Iterator<SValue> iterator = values.iterator();
        while (iterator.hasNext()) {
            SValue value = iterator.next();
            if (controlId.equals(value.getControlId())) {
                iterator.remove();
                resultValue = value;

            } else if (value instanceof SFormValue) {
                resultValue = ((SFormValue) value).removeValueByControlId(controlId);
            }

            if (resultValue != null) {
                break;
            }
        }
        return resultValue;
    }

    @FormMode
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Needs this form's id to resolve to a configured control. Each LoginSignUpInput mapped to
     * "email" or "password" must have a child value with its id, because its text is read without
     * a null check. If two inputs map to the same field, the later one wins.
     */
    public LoginValue getLoginValue() {
    	
        SnappiiButton snappiiButton = SnappiiApplication.getConfig().getControlById(this.getControlId());
        LoginValue value = new LoginValue();
        
        for (List<SnappiiButton> list : snappiiButton.getPages()) {
                for (SnappiiButton button : list) {
                        if (button instanceof LoginSignUpInput) {
                                LoginSignUpInput input = (LoginSignUpInput) button;
                                if ("email".equals(input.getLoginField())) {
                                        value.setEmail(getValueByControlId(button.getControlId()).getTextValue());
                                }
                                if ("password".equals(input.getLoginField())) {
                                        value.setPassword(getValueByControlId(button.getControlId()).getTextValue());
                                }
                        }
                }
    }


        return value;
    }

    /**
     * Works like getLoginValue over more login-field keys. Each key maps to one setter, for
     * example "name" goes to setUserName. Inputs with unknown keys are skipped.
     */
    public SignUpValue getSignUpValue() {

        SnappiiButton snappiiButton = SnappiiApplication.getConfig().getControlById(this.getControlId());
        SignUpValue value = new SignUpValue();
        
        for (List<SnappiiButton> list : snappiiButton.getPages()) {
            for (SnappiiButton button : list) {
                if (button instanceof LoginSignUpInput) {
                    LoginSignUpInput input = (LoginSignUpInput) button;
                    if ("email".equals(input.getLoginField())) {
                        value.setEmail(getValueByControlId(button.getControlId()).getTextValue());
                    }
                    if ("password".equals(input.getLoginField())) {
                        value.setPassword(getValueByControlId(button.getControlId()).getTextValue());
                    }
                    if ("confirmPassword".equals(input.getLoginField())) {
                        value.setConfirmPassword(getValueByControlId(button.getControlId()).getTextValue());
                    }
                    if ("company".equals(input.getLoginField())) {
                        value.setCompany(getValueByControlId(button.getControlId()).getTextValue());
                    }
                    if ("companySize".equals(input.getLoginField())) {
                        value.setCompanySize(getValueByControlId(button.getControlId()).getTextValue());
                    }
                    if ("custom".equals(input.getLoginField())) {
                        value.setCustom(getValueByControlId(button.getControlId()).getTextValue());
                    }
                    if ("jobTitle".equals(input.getLoginField())) {
                        value.setJobTitle(getValueByControlId(button.getControlId()).getTextValue());
                    }
                    if ("memberId".equals(input.getLoginField())) {
                        value.setMemberId(getValueByControlId(button.getControlId()).getTextValue());
                    }
                    if ("phoneNumber".equals(input.getLoginField())) {
                        value.setPhoneNumber(getValueByControlId(button.getControlId()).getTextValue());
                    }
                    if ("name".equals(input.getLoginField())) {
                        value.setUserName(getValueByControlId(button.getControlId()).getTextValue());
                    }
                    if ("companyId".equals(input.getLoginField())) {
                        value.setCompanyId(getValueByControlId(button.getControlId()).getTextValue());
                    }
                }
            }
        }


        return value;
    }

    /**
     * Starts from an empty form, copies the fields and children through copyTo, and then renames
     * only the form. The cloned children keep their original ids.
     */
    @Override
    public SFormValue clone(String newControlId) {
        SFormValue cloned = new SFormValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    /**
     * Concatenates all filled fields, divided with ', ' if necessary.
     *
     * @return A String with all filled fields, determined by controlId's, divided with ', ' if necessary, or empty String if all of them are null.
     */
    @Override
    public String toString() {
        final Config config = SnappiiApplication.getConfig();
        final StringBuilder textBuilder = new StringBuilder();
        for (final SValue value : getValues()) {
            if (!value.isEmpty() && value.isEnabled() && StringUtils.isNotBlank(value.getTextValue())) {
                final SnappiiButton control = config.getControlById(value.getControlId());
                if (control instanceof FormInput) {
                    textBuilder.append(value.getTextValue()).append(", ");
                }
            }
        }
        // Removes the trailing ", ". For example, filled FormInput values "Ann" and "Bo" give
        // "Ann, Bo, ", which becomes "Ann, Bo". With nothing appended the result stays "".
        if (textBuilder.length() > 2) {
            textBuilder.delete(textBuilder.length() - 2, textBuilder.length());
        }
        return textBuilder.toString();
    }

    public StateBundle getStateBundle() {
        return this.stateBundle;
    }

    public void setStateBundle(StateBundle stateBundle) {
        this.stateBundle = stateBundle;
    }

    public String getParentControlId() {
        return parentControlId;
    }

    /**
     * Starts as "" rather than null.
     */
    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }
}
