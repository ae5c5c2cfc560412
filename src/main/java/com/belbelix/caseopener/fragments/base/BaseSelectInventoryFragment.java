/*
 * Base screen for choosing items from the stored inventory into a selection. A tap moves an item
 * from the inventory grid to the contract grid and back, with an optional quality filter list and
 * a running total price. Subclasses supply the maximum count, the button text, the quality-list
 * value, the confirm-panel listener and the main-button action. They may override the minimum (the
 * maximum by default), the sorting, the column count and which panels show. The main button turns
 * on only when the selection size is within limits, and picking another quality clears the
 * selection. fullInventory is loaded once and stays the unfiltered source; the adapters hold what
 * each grid currently shows.
 */
package com.belbelix.caseopener.fragments.base;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.InventoryAdapter;
import com.belbelix.caseopener.adapters.RecyclerQualityAdapter;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.views.ConfirmPanel;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSelectInventoryFragment extends BaseFragment implements View.OnClickListener {

    protected ConfirmPanel confirmPanel;
    protected TextView textTotalPrice;

    private RecyclerView qualityList;
    private GridView inventoryGrid;
    private GridView contractGrid;
    protected TextView buttonTradeUp;

    /**
     * Current filter. Its ordinal doubles as the row index in the quality list, since taps map a
     * position back through GunQuality.values().
     */
    protected GunQuality curQuality = GunQuality.DARK_BLUE;

    protected RecyclerQualityAdapter qualityAdapter;
    protected InventoryAdapter inventoryAdapter;
    protected InventoryAdapter contractAdapter;

    /**
     * Moving items between grids does not change this list; every refilter rebuilds the inventory
     * grid from it.
     */
    protected List<Inventory> fullInventory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contracts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        confirmPanel = (ConfirmPanel) view.findViewById(R.id.confirm_panel);
        confirmPanel.setConfirmListener(getConfirmPanelListener());
        qualityList = (RecyclerView) view.findViewById(R.id.quality_list);
        inventoryGrid = (GridView) view.findViewById(R.id.inventory_grid);
        contractGrid = (GridView) view.findViewById(R.id.contract_grid);
        buttonTradeUp = (TextView) view.findViewById(R.id.button_trade_up);
        // Starts disabled because nothing has been selected yet.
        setButtonState(buttonTradeUp, false, getMainButtonText());
        buttonTradeUp.setOnClickListener(this);
        textTotalPrice = (TextView) view.findViewById(R.id.text_total_price);
        textTotalPrice.setVisibility(isShowTotalPrice() ? View.VISIBLE : View.INVISIBLE);

        fullInventory = DBHelper.getInventoriesForContracts();
        // The sort hook's return value replaces the list; the default returns the same list.
        fullInventory = sort(fullInventory);

        if (isShowQualityPanel()) {
            // The highlighted row starts at the current quality's ordinal.
            qualityAdapter = new RecyclerQualityAdapter(curQuality.ordinal(), getQualityDif());
            qualityAdapter.setOnItemClickListener(new RecyclerQualityAdapter.OnItemClickListener() {
                @Override
                public void onClicked(int position) {
                    // The selection is dropped rather than moved back, because the inventory grid
                    // is then rebuilt from fullInventory, which still holds those items. The
                    // contract list is cleared before the total is updated, so the total shows
                    // $0.00.
                    setButtonState(buttonTradeUp, false, getMainButtonText());
                    contractAdapter.clear();
                    updateTotalPrice();
                    curQuality = GunQuality.values()[position];
                    qualityAdapter.setSelectedItem(position);
                    inventoryAdapter.clear();
                    inventoryAdapter.addAll(filter(fullInventory, curQuality));
                }
            });

            qualityList.setLayoutManager(new LinearLayoutManager(getActivity()));
            qualityList.setAdapter(qualityAdapter);
        } else qualityList.setVisibility(View.GONE);

        inventoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored once the selection holds the maximum number of items.
                if (contractAdapter.getCount() == getMaxItemsForChoice())
                    return;

                Inventory inv = inventoryAdapter.getItem(position);
                inventoryAdapter.remove(inv);
                contractAdapter.add(inv);

                int contracts = contractAdapter.getCount();
                // The button turns on when the count is within [min, max]. With max 10 and the
                // default min, only the tenth item turns it on.
                if (contracts < getMinItemsForChoice() || contracts > getMaxItemsForChoice())
                    ;
                else {
                    setButtonState(buttonTradeUp, true, getMainButtonText());
                }

                updateTotalPrice();
            }
        });
        inventoryGrid.setNumColumns(getNumColumns());

        // Without the quality panel the whole inventory is shown unfiltered.
        List<Inventory> inventory = isShowQualityPanel() ? filter(fullInventory, curQuality) : fullInventory;
        inventoryAdapter = new InventoryAdapter(getActivity(), inventory);
        inventoryAdapter.setShowPrice(true);
        inventoryGrid.setAdapter(inventoryAdapter);

        // The contract grid starts empty and is filled only by taps.
        contractAdapter = new InventoryAdapter(getActivity(), new ArrayList<Inventory>());
        contractGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Inventory inv = contractAdapter.getItem(position);
                contractAdapter.remove(inv);
                inventoryAdapter.add(inv);

                // Dropping below the minimum turns the button off, e.g. going from 10 to 9 items
                // when min is 10.
                if (contractAdapter.getCount() < getMinItemsForChoice())
                    setButtonState(buttonTradeUp, false, getMainButtonText());
                updateTotalPrice();
            }
        });
        contractGrid.setAdapter(contractAdapter);
    }

    @Override
    public void onDestroyView() {
        // The quality adapter exists only when the quality panel is shown.
        if (qualityAdapter != null) {
            qualityAdapter.release();
        }
        super.onDestroyView();
    }

    /**
     * Sums the selected prices and shows them with a dollar sign and two decimals, e.g. 1.5 + 2.25
     * gives "$3.75". When the total is hidden, nothing is computed and the text is left as is.
     */
    private void updateTotalPrice() {
        if (!isShowTotalPrice())
            return;

        float totalPrice = 0f;
        for (Inventory item : contractAdapter.getItems()) {
            totalPrice += item.price;
        }

        String price = String.format("$%.2f", totalPrice);
        textTotalPrice.setText(price);
    }

    protected boolean isShowQualityPanel() {
        return true;
    }
    protected boolean isShowTotalPrice() {
        return false;
    }

    protected int getNumColumns() {
        return 4;
    }

    protected abstract int getQualityDif();
    protected abstract ConfirmPanel.OnConfirmListener getConfirmPanelListener();

    protected abstract String getMainButtonText();

    /**
     * By default min equals max, so an exact count is needed to turn on the main button.
     */
    protected int getMinItemsForChoice() {
        return getMaxItemsForChoice();
    }

    protected abstract int getMaxItemsForChoice();
    protected abstract void onMainButtonClicked();

    /**
     * Same styling as the base class version, but the button text is also set in both states.
     */
    protected void setButtonState(TextView button, boolean state, String mainText) {
        if (state) {
            button.getBackground().setColorFilter(null);
            button.setEnabled(true);
            button.setTextColor(getResources().getColor(R.color.main_text_color));
        } else {
            button.setEnabled(false);
            button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            button.setTextColor(Color.GRAY);
        }
        button.setText(mainText);
    }

    @Override
    public void onClick(View v) {
        // Only the main button's id is routed to the subclass action.
        int id = v.getId();
        if (id == R.id.button_trade_up) {
            onMainButtonClicked();
        }
    }

    protected List<Inventory> sort(List<Inventory> data) {
        return data;
    }

    /**
     * Returns a new list and leaves the input untouched; items match when their type's quality is
     * the same enum constant.
     */
    protected List<Inventory> filter(List<Inventory> list, GunQuality quality) {
        List<Inventory> filtered = new ArrayList<>();
        for (Inventory inv : list) {
            if (inv.type.quality == quality)
                filtered.add(inv);
        }
        return filtered;
    }
}
