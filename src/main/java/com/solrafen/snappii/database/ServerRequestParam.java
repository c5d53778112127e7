/*
 * Holds a parameter name and a value that can be replaced through setValue. equals and hashCode
 * both use name and value and accept nulls, so two params are equal only when both fields match.
 */
package com.solrafen.snappii.database;

import java.io.Serializable;

/**
 * A named parameter passed with a select to a web service data source (JSON "requestParams").
 */
public class ServerRequestParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public ServerRequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Because the value takes part in equality, calling setValue on a param already held in a
     * hash-based set or map key leaves it in the wrong bucket.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerRequestParam that = (ServerRequestParam) o;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
