/*
 * Keeps a number as text and ties the empty flag to that text, so blank input counts as no value.
 */
package com.solrafen.snappii.values;

import org.apache.commons.lang3.StringUtils;

/**
 * Number value kept as text; it is empty whenever the text is blank.
 */
public class SNumericValue extends SValue {

    public SNumericValue() {
        // The base text starts as "" while the base empty flag starts false, so both constructors
        // mark the value empty to match.
        setEmpty(true);
    }

    public SNumericValue(String controlId) {
        super(controlId);
        setEmpty(true);
    }

    @Override
    public void setTextValue(String textValue) {
        super.setTextValue(textValue);
        // isBlank covers null, "" and whitespace, so "  " also marks the value empty.
        setEmpty(StringUtils.isBlank(textValue));
    }

    public Double doubleValue() {
        // Trims before parsing, so " 3.5 " gives 3.5; text that is not a number throws
        // NumberFormatException.
        return Double.valueOf(getTextValue().trim());
    }

    public static SNumericValue createEmpty() {
        return new SNumericValue();
    }

    @Override
    public SNumericValue clone(String newControlId) {
        SNumericValue cloned = new SNumericValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
