package com.solrafen.snappii.values;

/**
 * Value of a nearby button; its view loads the business categories itself.
 */
public class SListCategoriesValue extends SValue {

    public SListCategoriesValue() {
    }

    @Override
    public SListCategoriesValue clone(String newControlId) {
        SListCategoriesValue cloned = new SListCategoriesValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
