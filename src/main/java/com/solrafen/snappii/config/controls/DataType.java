/*
 * Lists the value kinds controls work with, plus two mappers from configuration strings.
 * resolveType reads input-format names and dataFieldToDataType reads data-source field type names.
 * Both fall back to TEXT for anything they don't recognise.
 */
package com.solrafen.snappii.config.controls;

public enum DataType {
    TEXT,
    NUMBER,
    EMAIL,
    PASSWORD,
    DATETIME,
    DATE,
    TIME,
    BOOLEAN,
    DATASOURCE,
    CURRENCY;

    /**
     * Comparing with the literal first makes null input give TEXT. "numeric" and "boolean" are not
     * matched here, so both also become TEXT.
     */
    public static DataType resolveType(String stringType) {
        DataType type = TEXT;
        if("text".equals(stringType)) {
                type = TEXT;
        } else if("number".equals(stringType)) {
                type = NUMBER;
        } else if("email address".equals(stringType)) {
                type = EMAIL;
        } else if("password".equals(stringType)) {
                type = PASSWORD;
        } else if("date".equals(stringType)) {
                type = DATE;
        } else if("time".equals(stringType)) {
                type = TIME;
        } else if("datetime".equals(stringType)) {
                type = DATETIME;
        } else if("currency".equals(stringType)) {
                type = CURRENCY;
        }
        return type;
    }

    public static DataType dataFieldToDataType(String fieldType) {
        DataType dataType;
        // A String switch throws NullPointerException on null, unlike resolveType. EMAIL, PASSWORD
        // and CURRENCY are never produced here.
        switch (fieldType) {
            case "numeric":
                dataType = DataType.NUMBER;
                break;
            case "text":
                dataType = DataType.TEXT;
                break;
            case "date":
                dataType = DataType.DATE;
                break;
            case "time":
                dataType = DataType.TIME;
                break;
            case "datetime":
                dataType = DataType.DATETIME;
                break;
            case "boolean":
                dataType = DataType.BOOLEAN;
                break;
            default:
                dataType = DataType.TEXT;
                break;
        }
        return dataType;
    }
}
