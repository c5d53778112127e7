/*
 * Contract for adapters that toggle edit and send-items modes and report checked rows as maps.
 */
package com.solrafen.snappii.interfaces;

import java.util.ArrayList;
import java.util.Map;

public interface IEditableAdapter {
    public void setEdit(boolean isEdit);

    public ArrayList<Map> getCheckedItems();

    public void setSendItemsMode(boolean b);
}
