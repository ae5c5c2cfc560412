/*
 * Lets the user pick up to ten stored inventory items from a grid sorted by descending price, and
 * reports the pick when the dialog closes. The constructor loads the items and builds the view.
 * The grid's click handler enforces the cap. The dismiss handler compares the grid's checked
 * positions with a snapshot taken at the previous close to decide whether the choice changed.
 * Without a listener set before dismissal, nothing is reported and the snapshot is not updated.
 */
package com.belbelix.caseopener.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.InventoryAdapter;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.Inventory;

import java.util.ArrayList;
import java.util.List;

public class DialogChoiceInventory extends Dialog {

    private static final int MAX_CHECKED_ITEMS = 10;


    private List<Inventory> inventories;
    private InventoryAdapter adapter;
    private OnChoiceInventoryListener listener;
    private GridView inventoryGrid;
    private SparseBooleanArray prevSelectedList;

    public DialogChoiceInventory(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
        // Loaded once; grid positions index this list, so the dismiss handler maps checked
        // positions back to items through it.
        inventories = DBHelper.getRead().query(Inventory.class).orderBy("price desc").list();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener == null) return;
                SparseBooleanArray newSelectedList = inventoryGrid.getCheckedItemPositions();
                // Defaults to changed, which covers the first report (when no snapshot exists yet)
                // and any change in the number of entries.
                boolean isChanged = true;

                if (prevSelectedList != null && prevSelectedList.size() == newSelectedList.size()){
                    isChanged = false;
                    for (int i = 0; i < prevSelectedList.size(); i++) {
                        // Entries are compared pairwise by key and value; for example, a snapshot
                        // {2:true, 5:true} against {2:true, 5:false} differs at the second pair
                        // and counts as changed.
                        if (prevSelectedList.keyAt(i) != newSelectedList.keyAt(i)
                                || prevSelectedList.valueAt(i) != newSelectedList.valueAt(i)) {
                            isChanged = true;
                            break;
                        }
                    }
                }
                List<Inventory> selected = new ArrayList<>();
                // When unchanged, the listener gets an empty list with isChanged false, so the
                // list alone does not describe the current selection.
                if (isChanged) {
                    for (int i = 0; i < inventories.size(); i++) {
                        if (newSelectedList.get(i)) {
                            selected.add(inventories.get(i));
                        }
                    }
                }
                // Cloned because the grid keeps updating the array it returned.
                prevSelectedList = newSelectedList.clone();
                listener.onSelected(selected, isChanged);
            }
        });
    }

    public void setListener(OnChoiceInventoryListener listener) {
        this.listener = listener;
    }


    private View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choice_inventory, null);
        adapter = new InventoryAdapter(getContext(), inventories);
        adapter.setShowPrice(true);
        inventoryGrid = ((GridView) view.findViewById(R.id.grid_inventory));
        inventoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid has already toggled the tapped item when this runs, so with ten
                // checked, a tap on an eleventh raises the count to 11 and that item is unchecked
                // again.
                if (inventoryGrid.getCheckedItemCount() > MAX_CHECKED_ITEMS) {
                    inventoryGrid.setItemChecked(position, false);
                }
            }
        });
        inventoryGrid.setAdapter(adapter);
        View textEmpty = view.findViewById(R.id.text_empty_inventory);
        // With no items, the grid is hidden and the empty-state text is shown instead.
        inventoryGrid.setVisibility(inventories.isEmpty() ? View.GONE : View.VISIBLE);
        textEmpty.setVisibility(inventories.isEmpty() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    public interface OnChoiceInventoryListener {
        void onSelected(List<Inventory> selected, boolean isChanged);
    }

}
