/*
 * Plain advanced list view: it adds no behaviour to SBaseListView beyond declaring itself an
 * SView, and createView builds one for a given control and data item. The form report list builds
 * on it.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.content.Context;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SView;

public class SAdvancedListView extends SBaseListView implements SView {

    public SAdvancedListView(Context context, AdvancedControl advancedControl, DatasourceItem datasourceItem) {
        super(context, advancedControl, datasourceItem);
    }

    public static SView createView(Context context, AdvancedControl control, DatasourceItem datasourceItem) {
        SAdvancedListView view = new SAdvancedListView(context, control, datasourceItem);
        return view;
    }

}
