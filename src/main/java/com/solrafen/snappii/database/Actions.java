package com.solrafen.snappii.database;

import com.solrafen.snappii.config.FormAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The form actions of a queued submission, stored with it as one serialized value.
 */
public class Actions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<FormAction> list = new ArrayList<FormAction>();

    public List<FormAction> getList() {
        return list;
    }
}
