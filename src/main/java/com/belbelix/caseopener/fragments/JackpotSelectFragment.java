/*
 * Lets the user pick between one and ten inventory items to put into the jackpot by configuring
 * the shared inventory-selection screen through its overrides: items are sorted with
 * GunUtils.sortInventory, the total price is shown, and there is no quality panel and no
 * confirm-panel listener. The main button passes the chosen items to a new JackpotFragment, while
 * back opens an empty JackpotFragment instead. Both routes reset the main menu button when the
 * host is MainMenuActivity, then swap the container.
 */
package com.belbelix.caseopener.fragments;

import android.os.Bundle;
import android.view.View;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.fragments.base.BaseSelectInventoryFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.utils.GunUtils;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.views.ConfirmPanel;

import java.util.ArrayList;
import java.util.List;

public class JackpotSelectFragment extends BaseSelectInventoryFragment {
    /**
     * Upper bound that getMaxItemsForChoice returns; the lower bound is 1, so the main button
     * needs at least one and at most ten chosen items.
     */
    private static final int MAX_ITEMS_FOR_CHOICE = 10;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The visit is logged before the base class sets up the view.
        LogHelper.LogAction(LogHelper.GET_INVENTORY_JACKPOT);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected boolean isShowQualityPanel() {
        return false;
    }

    @Override
    protected boolean isShowTotalPrice() {
        return true;
    }

    @Override
    protected List<Inventory> sort(List<Inventory> data) {
        return GunUtils.sortInventory(data);
    }

    @Override
    protected int getQualityDif() {
        return 0;
    }

    @Override
    protected ConfirmPanel.OnConfirmListener getConfirmPanelListener() {
        return null;
    }

    @Override
    protected String getMainButtonText() {
        return getString(R.string.button_add_to_jackpot);
    }

    @Override
    protected int getMinItemsForChoice() {
        return 1;
    }

    @Override
    protected int getMaxItemsForChoice() {
        return MAX_ITEMS_FOR_CHOICE;
    }

    @Override
    protected void onMainButtonClicked() {
        // The chosen items are copied into a new ArrayList, so later changes to the adapter's list
        // do not reach the jackpot screen.
        showJackpot(JackpotFragment.newInstance(new ArrayList<>(contractAdapter.getItems())));
    }

    @Override
    public boolean onBackPressed() {
        // Back leaves for the jackpot screen with no new items, and returns true once the screen
        // has been swapped.
        showJackpot(new JackpotFragment());
        return true;
    }

    private void showJackpot(JackpotFragment fragment) {
        if (getParent() instanceof MainMenuActivity) {
            ((MainMenuActivity) getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_MENU);
        }
        // Replace removes this selection screen from R.id.container, so back on the jackpot screen
        // does not return here through this transaction.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
