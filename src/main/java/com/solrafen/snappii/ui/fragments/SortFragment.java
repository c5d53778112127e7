/*
 * Dialog for choosing and ordering the sort options of one advanced list control. It reads the
 * control id from the arguments, builds working copies of the options and shows them through an
 * adapter. When the list is a drag-and-drop list, its rows can be dragged or removed. Pressing
 * Sort writes the adapter's list back to the control, or null when no option is checked, then
 * refreshes the registered Refreshable and closes.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.adapters.SortItemArrayAdapter;
import com.solrafen.snappii.ui.view.draganddrop.DragListener;
import com.solrafen.snappii.ui.view.draganddrop.DragNDropListView;
import com.solrafen.snappii.ui.view.draganddrop.DropListener;
import com.solrafen.snappii.ui.view.draganddrop.RemoveListener;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SortFragment extends DialogFragment {
  private ListView listView;
  private Refreshable refreshable;
  private DataSource dataSource = null;
  private AdvancedControl advancedControl;
  private View view;
  private Config config = null;
  /**
   * The control's own options; null means no client sort is set.
   */
  private List<SortOption> clientSortOptionList = null;

  private String advancedListId = "";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    view = inflater.inflate(R.layout.sort_layout, container, false);
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    listView = (ListView) view.findViewById(R.id.list);

    Bundle b = getArguments();
    config = SnappiiApplication.getConfig();
    // The arguments must carry "advancedListId" naming an AdvancedControl in the config, or the
    // cast and the lookups below fail.
    advancedListId = b.getString("advancedListId");
    advancedControl = (AdvancedControl) config.getControlById(advancedListId);

    dataSource = config.getDataSourceById(advancedControl.getDataSourceId());

    clientSortOptionList = advancedControl.getClientSortOptions();

    ArrayList<SortOption> sortOptionList = new ArrayList<SortOption>();
    // With no saved options, one option per sortable field is offered, in field order. Otherwise
    // each saved option is copied, so edits in the dialog leave the control unchanged until Sort
    // is pressed.
    if (clientSortOptionList == null) {
      List<DataField> fieldList = dataSource.getFields();
      for(DataField curField:fieldList){
        if(curField.isSortable()){
          SortOption sortOption = new SortOption();
          sortOption.setFieldId(curField.getId());
          sortOptionList.add(sortOption);
        }
      }
    } else {
      for (SortOption curSortOption : clientSortOptionList) {
        sortOptionList.add(new SortOption(curSortOption));
      }
    }

    SortItemArrayAdapter adapter = new SortItemArrayAdapter(getActivity(), dataSource, sortOptionList, advancedControl);
    listView.setAdapter(adapter);

    SystemButton btnSort = (SystemButton) view.findViewById(R.id.sort_button);
    btnSort.setText(Utils.getLocalString("sortButton"));
    btnSort.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){

        if(clientSortOptionList == null) {
          clientSortOptionList = new ArrayList<SortOption>();
        }
        clientSortOptionList.clear();
        // The adapter's list, with any reordering and removals, becomes the new option list.
        clientSortOptionList = ((SortItemArrayAdapter) listView.getAdapter()).getSortOptionList();
        int checkedItemsCount = 0;
        for(SortOption so:clientSortOptionList){
          if(so.isChecked()) {
            checkedItemsCount++;
          }
        }
        // When no option is checked, null is stored, so the next opening rebuilds the list from
        // the sortable fields.
        if(checkedItemsCount == 0){
          clientSortOptionList = null;
        }
        advancedControl.setClientSortOptions(clientSortOptionList);
        // The refresh runs after the control is updated, so it sees the new options.
        if(SortFragment.this.refreshable != null) {
          SortFragment.this.refreshable.refresh();
        }
        SortFragment.this.dismiss();
      }
    });

    // The dialog background follows the configured background colour.
    view.setBackgroundDrawable(new ColorDrawable(config.getBackgroundColor().toColor()));

    return view;
  }

  public void onResume(){
    super.onResume();
    // Drag, drop and remove handlers are attached only when the layout's list is a
    // DragNDropListView; with a plain ListView the rows stay fixed.
    if (listView instanceof DragNDropListView) {
      ((DragNDropListView) listView).setDropListener(mDropListener);
      ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
      ((DragNDropListView) listView).setDragListener(mDragListener);
    }
  }

  public Refreshable getRefreshable() {
    return refreshable;
  }
  public void setRefreshable(Refreshable refreshable) {
    this.refreshable = refreshable;
  }
  private DropListener mDropListener = new DropListener() {

    // Moves the row in the adapter's data from one position to the other, then redraws the visible
    // rows.
    public void onDrop(int from, int to) {
      ListAdapter adapter = listView.getAdapter();
      if (adapter instanceof SortItemArrayAdapter) {
        ((SortItemArrayAdapter)adapter).onDrop(from, to);
        listView.invalidateViews();
      }
    }
  };

  private RemoveListener mRemoveListener = new RemoveListener() {
    // Removes the row at the given position from the adapter, then redraws.
    public void onRemove(int which) {
      ListAdapter adapter = listView.getAdapter();
      if (adapter instanceof SortItemArrayAdapter) {
        ((SortItemArrayAdapter)adapter).onRemove(which);
        listView.invalidateViews();
      }
    }
  };

  private DragListener mDragListener = new DragListener() {
    // Highlight applied to the dragged row; defaultBackgroundColor keeps the colour read at drag
    // start so onStopDrag can restore it.
    int backgroundColor = 0xe0103010;
    int defaultBackgroundColor;

    public void onDrag(int x, int y, ListView listView) {
    }

    public void onStartDrag(View itemView) {
      // The original row is hidden while it is dragged and shown again in onStopDrag.
      itemView.setVisibility(View.INVISIBLE);
      defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
      itemView.setBackgroundColor(backgroundColor);
    }

    public void onStopDrag(View itemView) {
      itemView.setVisibility(View.VISIBLE);
      itemView.setBackgroundColor(defaultBackgroundColor);
    }
  };

}
