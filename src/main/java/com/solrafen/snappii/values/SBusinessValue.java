/*
 * Value holding one Business, with a typed copy and clone.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.Business;

/**
 * One business of the business directory, shown by its detail and review views.
 */
public class SBusinessValue extends SValue {

    private Business business;

    public SBusinessValue() {
    }

    protected final void copyTo(SBusinessValue other) {
        super.copyTo(other);
        // The Business is shared, not copied, so a clone and its source see each other's changes
        // to it.
        other.business = business;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    @Override
    public SBusinessValue clone(String newControlId) {
        SBusinessValue cloned = new SBusinessValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
