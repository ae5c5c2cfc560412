/*
 * Shows the stored inventory as a grid sorted by descending price, with a top panel describing the
 * selected item and buttons to sell or share it. updateInventory reads the database only while the
 * static isUpdate flag is set. Callers raise the flag before asking for a reload: view setup does
 * this itself, and so does a completed sale. Selecting a grid cell feeds its position into
 * showInfo and curPosition, and the sell and share buttons then act on the adapter item at that
 * position.
 */
package com.belbelix.caseopener.fragments;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.InventoryAdapter;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.dialogs.DialogShareInventory;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.utils.LogHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class InventoryFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared by all instances; while false, updateInventory skips the database, and it is cleared
     * after each reload.
     */
    public static boolean isUpdate = true;

    private InventoryAdapter adapter;
    private View topPanel;
    private View infoView;
    private ImageView gunImage;
    private TextView gunState;
    private TextView gunName;
    private TextView buttonSell;
    private View buttonShare;
    private View qualityMark;
    private GridView gridGuns;
    /**
     * Index of the selected grid item; selling and sharing both read the adapter item at this
     * index.
     */
    private int curPosition = 0;
    private DialogShareInventory shareDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inventory, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topPanel = view.findViewById(R.id.top_panel);
        infoView = view.findViewById(R.id.default_message);

        gunImage = (ImageView) view.findViewById(R.id.gun_image);
        gunState = (TextView) view.findViewById(R.id.gun_state);
        gunName = (TextView) view.findViewById(R.id.gun_name);
        buttonSell = (TextView) view.findViewById(R.id.button_sell);
        buttonShare = view.findViewById(R.id.button_share);
        qualityMark = view.findViewById(R.id.quality_mark);

        adapter = new InventoryAdapter(getActivity(), new ArrayList<Inventory>());

        gridGuns = (GridView) view.findViewById(R.id.grid_guns);
        gridGuns.setOnItemClickListener(this);
        gridGuns.setAdapter(adapter);

        // A recreated view starts with an empty adapter, so the selection is reset and a reload is
        // forced.
        curPosition = 0;
        isUpdate = true;
        updateInventory();

        buttonSell.setOnClickListener(this);
        buttonShare.setOnClickListener(this);
    }

    public void updateInventory() {
        LogHelper.LogAction(LogHelper.GET_INVENTORY);
        if (isUpdate) {
            // The adapter contents are replaced wholesale, highest price first.
            List<Inventory> guns = DBHelper.getRead()
                    .query(Inventory.class)
                    .orderBy("price desc")
                    .list();

            adapter.clear();
            adapter.addAll(guns);

            // An empty result hides the panel and shows the placeholder message instead.
            if (adapter.getCount() == 0) {
                topPanel.setVisibility(View.INVISIBLE);
                infoView.setVisibility(View.VISIBLE);
            } else {
                // Shows and checks item 0 but leaves curPosition untouched, which onSell relies on
                // to move the selection afterwards.
                showInfo(0);
                gridGuns.setItemChecked(0, true);
                topPanel.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.INVISIBLE);
            }

            isUpdate = false;
        }
    }

    private void showInfo(int position) {
        Inventory gun = adapter.getItem(position);
        Picasso.with(getActivity())
                .load("file:///android_asset/guns/" + gun. getType().image)
                .into(gunImage);

        String stateText = (gun.isStatTrack ? getString(R.string.is_stat_track) + " " : "");
        gunState.setText(stateText + getString(gun.state.name));
        gunName.setText(gun.type.name);

        // Two decimal places, so a price of 12.5 shows as 12.50, with the separator taken from the
        // default locale.
        String price = String.format("%.2f", gun.price);
        buttonSell.setText(getString(R.string.button_sell, price));

        // WHITE items take the quality's second colour for the mark, and every other quality uses
        // its first.
        if (gun.getType().quality == GunQuality.WHITE)
            qualityMark.setBackgroundResource(gun.getType().quality.color2);
        else qualityMark.setBackgroundResource(gun.getType().quality.color1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,  int position, long id) {
        // Clicking the already selected cell does nothing, so the same image is not loaded again.
        if (curPosition == position) return;
        curPosition = position;
        showInfo(position);
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClicked");
        switch (v.getId()) {
            case R.id.button_sell:
                showSellDialog(adapter.getItem(curPosition), new OnSellListener() {
                    @Override
                    public void onSell() {
                        // The reload shows item 0, then the selection moves one slot up, so
                        // selling item 3 selects the item that preceded it; a sale at position 0
                        // keeps the new first item.
                        isUpdate = true;
                        updateInventory();

                        if (curPosition != 0) {
                            curPosition--;
                            gridGuns.setItemChecked(curPosition, true);
                            showInfo(curPosition);
                        }
                    }

                    @Override
                    public void onDismiss() {}
                });
                break;
            case R.id.button_share:
                // Without the storage-write permission, no dialog is shown.
                if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) return;
                // One dialog is created lazily and reused; later shares only swap its item through
                // inject.
                if (shareDialog == null) {
                    shareDialog = new DialogShareInventory(getActivity(), adapter.getItem(curPosition));
                    shareDialog.setOnDismissListener(onDismissListener);
                } else shareDialog.inject(adapter.getItem(curPosition));
                shareDialog.show();
                break;
        }
    }
}
