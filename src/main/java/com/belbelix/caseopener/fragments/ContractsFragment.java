/*
 * Runs the trade-up contract screen. The base class lets the player collect inventory items into a
 * contract, and the main button turns them into one new item through GunUtils.tradeUp. A
 * successful trade deletes the source items, stores the result, shows it in the confirm panel and
 * refreshes the candidate list. Closing that panel, by confirming or after the sell dialog, counts
 * toward an interstitial ad shown on every second close.
 */
package com.belbelix.caseopener.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.fragments.base.BaseSelectInventoryFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.utils.GunUtils;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.views.ConfirmPanel;

import java.util.List;

public class ContractsFragment extends BaseSelectInventoryFragment implements View.OnClickListener {

    private static final boolean IS_DEBUG = false;
    /**
     * With IS_DEBUG false, a contract takes 10 items and an ad is shown every 2 closes.
     */
    private static final int COUNT_ITEMS_IN_CONTRACT = IS_DEBUG ? 1 : 10;
    public static final int SHOW_ADS_EDGE = IS_DEBUG ? 1 : 2;
    /**
     * Static, so the count carries across instances of this fragment for the life of the process.
     */
    public static int openCounter;
    private MediaPlayer openGunSound;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here and released in onDestroyView, so each view lifetime owns one player.
        openGunSound = MediaPlayer.create(getActivity(), R.raw.open_gun);
    }

    @Override
    public void onDestroyView() {
        openGunSound.release();
        super.onDestroyView();
    }

    @Override
    protected String getMainButtonText() {
        return getString(R.string.button_trade_up);
    }

    @Override
    protected void onMainButtonClicked() {
        tradeUp();
    }

    @Override
    protected ConfirmPanel.OnConfirmListener getConfirmPanelListener() {
        return new ConfirmPanel.OnConfirmListener() {
            @Override
            public void onConfirm(ConfirmPanel confirmPanel) {
                confirmPanel.setVisibility(View.GONE);
                tryToShowAds();
            }

            @Override
            public void onSell(ConfirmPanel confirmPanel, Inventory inventory) {
                confirmPanel.setVisibility(View.GONE);
                showSellDialog(inventory, new BaseFragment.OnSellListener() {
                    @Override
                    public void onSell() {
                        updateGuns();
                    }

                    @Override
                    public void onDismiss() {
                        tryToShowAds();
                    }
                });
            }

            private void tryToShowAds() {
                openCounter++;
                // For example, from 0 the first close makes it 1 and shows nothing; the second
                // makes it 2, which divides by 2, so the ad shows and the count resets to 0.
                if (openCounter % SHOW_ADS_EDGE == 0) {
                    getParent().showInterstitial();
                    openCounter = 0;
                }
            }
        };
    }

    @Override
    protected void setButtonState(TextView button, boolean enable) {
        if (enable) {
            // Enabled clears the gray tint and restores the normal text colour; disabled
            // multiplies the background by gray and grays the text.
            button.getBackground().setColorFilter(null);
            button.setEnabled(true);
            button.setTextColor(getResources().getColor(R.color.main_text_color));
        } else {
            button.setEnabled(false);
            button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            button.setTextColor(Color.GRAY);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_trade_up) tradeUp();
    }

    protected void updateGuns() {
        LogHelper.LogAction(LogHelper.GET_INVENTORY_CONTRACT);
        // Reloads the candidates from the database and refills the adapter with only those
        // matching the currently selected quality.
        fullInventory = DBHelper.getInventoriesForContracts();
        inventoryAdapter.clear();
        inventoryAdapter.addAll(filter(fullInventory, curQuality));
    }

    private void tradeUp() {
        LogHelper.LogAction(LogHelper.GET_CONTRACT);
        List<Inventory> srcInventories = contractAdapter.getItems();
        Inventory dst = GunUtils.tradeUp(srcInventories);
        // A null result means no trade happened, so nothing is deleted, played or shown.
        if (dst == null) return;
        if (Preferences.isVolumeEnabled()) openGunSound.start();
        // Sources are deleted before the result is stored, using the list read from the contract
        // adapter before it is cleared below.
        DBHelper.deleteInventories(srcInventories);
        DBHelper.getWrite().put(dst);

        contractAdapter.clear();
        // Static flag on InventoryFragment, raised because the stored items changed.
        InventoryFragment.isUpdate = true;
        confirmPanel.inject(dst);
        confirmPanel.setVisibility(View.VISIBLE);
        setButtonState(buttonTradeUp, false);
        updateGuns();
        getParent().incrementAchieve(R.string.achievement_hope_it_is_worth_it, 1);
        getParent().incrementAchieve(R.string.achievement_collector, 1);
        getParent().incrementAchieve(R.string.achievement_impressing, 1);
        // Two specific result type ids each unlock one extra achievement; any other id unlocks
        // nothing more.
        switch ((int) dst.getType().id.longValue()) {
            case 513:
                getParent().unlockAchieve(R.string.achievement_solid_as_a_rock);
                break;
            case 588:
                getParent().unlockAchieve(R.string.achievement_may_i_see_your_dragon);
                break;
        }
    }

    @Override
    protected int getMaxItemsForChoice() {
        return COUNT_ITEMS_IN_CONTRACT;
    }

    @Override
    protected int getQualityDif() {
        return 2;
    }
}
