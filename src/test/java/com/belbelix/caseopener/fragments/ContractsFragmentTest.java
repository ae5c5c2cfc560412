/*
 * Runs a full trade-up on the contracts screen. It fills the inventory with ten items of one
 * quality and two of another, filters by quality, moves items into the contract and back, trades
 * up, and sells the result. The inventory grid and the contract grid share one pool: an item moved
 * into the contract leaves the inventory grid, and it comes back when taken out. The trade-up
 * button is off below ten contract items and on at ten. Inventory rows live in the database and
 * money lives in Preferences, and the test reads both after the trade.
 */
package com.belbelix.caseopener.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.types.GunState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class ContractsFragmentTest {

    @Test
    public void tradesTenItemsUpAndSellsTheResult() {
        MainMenuActivity activity = Screens.startMain();
        // Types 1 to 4 in turn give ten items of one quality, and 154 and 155 belong to another.
        // Each item is priced at 1.5 times its type's price.
        for (int i = 0; i < 10; i++) put(1 + i % 4);
        put(154);
        put(155);
        Screens.openMenu(activity, 2);
        Screens.idleFor(100);

        RecyclerView qualities = (RecyclerView) activity.findViewById(R.id.quality_list);
        GridView inventory = (GridView) activity.findViewById(R.id.inventory_grid);
        GridView contract = (GridView) activity.findViewById(R.id.contract_grid);
        View tradeUp = activity.findViewById(R.id.button_trade_up);
        // There are five quality filters, and the grid starts on the quality of the ten items.
        assertEquals(5, qualities.getAdapter().getItemCount());
        assertEquals(10, inventory.getCount());

        // Children of the quality list are indexed by GunQuality ordinal, so every filter row must
        // be laid out. Type 155 is among those DBHelper leaves out of contracts, so the purple
        // filter shows only 154.
        qualities.getChildAt(GunQuality.PURPLE.ordinal()).performClick();
        Screens.idle();
        assertEquals(1, inventory.getCount());
        assertEquals(154L, (long) ((Inventory) inventory.getItemAtPosition(0)).getType().id);
        qualities.getChildAt(GunQuality.DARK_BLUE.ordinal()).performClick();
        Screens.idle();

        // Each tap takes inventory position 0 into the contract, so ten taps fill it. Before each
        // tap fewer than ten are in, and the button stays off.
        for (int i = 0; i < 10; i++) {
            assertFalse(tradeUp.isEnabled());
            inventory.performItemClick(null, 0, 0);
        }
        assertTrue(tradeUp.isEnabled());
        // Taking one item back out returns it to the inventory grid as the only item there.
        contract.performItemClick(null, 0, 0);
        assertFalse(tradeUp.isEnabled());
        assertEquals(1, inventory.getCount());
        inventory.performItemClick(null, 0, 0);
        assertTrue(tradeUp.isEnabled());

        tradeUp.performClick();
        Screens.idle();
        // The ten contract items are consumed and one won item is added. That leaves 154, 155 and
        // the result, and the result is the last row.
        List<Inventory> all = DBHelper.getRead().query(Inventory.class).list();
        assertEquals(3, all.size());
        Inventory won = all.get(2);
        // The result is one of gun types 5 to 9, priced at its type's price times its state's
        // factor, and it is not StatTrak.
        assertTrue(won.getType().id >= 5 && won.getType().id <= 9);
        assertEquals(won.getType().price * won.state.factor, won.price, 0.001f);
        assertFalse(won.isStatTrack);
        View panel = activity.findViewById(R.id.confirm_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(won.getType().name, text(panel, R.id.gun_name));
        assertEquals(0, inventory.getCount());
        assertEquals(0, contract.getCount());
        assertFalse(tradeUp.isEnabled());

        // Selling asks for confirmation. After the positive button, money grows by exactly the won
        // price, the row is deleted and the panel is hidden.
        float money = Preferences.getMoney();
        panel.findViewById(R.id.button_sell).performClick();
        Screens.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(money + won.price, Preferences.getMoney(), 0.001f);
        assertEquals(2, DBHelper.getRead().query(Inventory.class).list().size());
        assertEquals(View.GONE, panel.getVisibility());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void put(long id) {
        GunType type = DBHelper.getRead().get(GunType.class, id);
        DBHelper.getWrite().put(new Inventory(type, GunState.FIELD_TESTED, type.price * 1.5f, false));
    }
}
