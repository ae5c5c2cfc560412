/*
 * Drives the case-detail screen of the main activity under Robolectric. openAlpha taps the first
 * regular case, and open presses the open button and waits up to 30 simulated seconds for the
 * confirm panel. After that, the tests check the balance, the opened-case count, rank progress,
 * the rows stored in the database and the on-screen labels. The first test expects a starting
 * balance of 250, which becomes 247.5 after the $2.50 price. stored, key and message are
 * package-visible so that InventoryFragmentTest can reuse them.
 */
package com.belbelix.caseopener.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.adapters.RecycleInventoryAdapter;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailCaseFragmentTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-hdpi")
    public void openingTakesThePriceStoresTheStopItemThenConfirmAndSell() {
        MainMenuActivity activity = openAlpha();
        assertEquals("Alpha Case", text(activity, R.id.case_name));
        assertEquals("Open for $2.50", text(activity, R.id.button_review));
        assertEquals(23, ((GridView) activity.findViewById(R.id.grid_guns)).getCount());

        // The adapter's list is changed in place, and each YELLOW cell is overwritten with the
        // item at index 1, or index 0 when the YELLOW cell is itself at index 0. The second
        // opening shows that a YELLOW stop stores a different gun, so the first stop must be
        // ordinary for the key comparison below to hold.
        List<Inventory> row = row(activity).getGuns();
        for (int i = 0; i < row.size(); i++) {
            if (row.get(i).getType().quality == GunQuality.YELLOW) {
                row.set(i, row.get(i == 0 ? 1 : 0));
            }
        }
        open(activity);
        // 250 minus the 2.50 price gives 247.5.
        assertEquals(247.5f, Preferences.getMoney(), 0.001f);
        RecyclerView view = (RecyclerView) activity.findViewById(R.id.row_guns);
        // The child under the centre of the row is where the spin stopped. Its adapter position
        // modulo the list size maps the repeated row back to a list index: with 23 items, position
        // 30 maps to index 7.
        View stop = view.findChildViewUnder(view.getWidth() / 2f, view.getHeight() / 2f);
        Inventory stored = stored().get(0);
        // Items are compared by key rather than by reference because stored() builds new objects
        // from the database.
        assertEquals(key(row.get(view.getChildAdapterPosition(stop) % row.size())), key(stored));
        assertEquals(stored.getType().name, text(activity, R.id.gun_name));
        for (int id : new int[]{R.id.button_confirm, R.id.button_sell}) { // the item frame gives way, not the buttons
            TextView button = (TextView) activity.findViewById(id);
            // A height of at least one text line plus vertical padding means the label is not
            // squeezed.
            assertTrue(button.getHeight() >= button.getLineHeight() + button.getPaddingTop() + button.getPaddingBottom());
        }
        assertEquals(1, Preferences.getOpenedCases());
        // One opened case moves the rank progress bar to 1.
        assertEquals(1, ((ProgressBar) activity.findViewById(R.id.progress_bar_rank)).getProgress());

        // Confirming swaps the panels back and re-enables the open button, which the second
        // opening depends on.
        Screens.click(activity, R.id.button_confirm);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_panel).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.confirm_panel).getVisibility());
        assertTrue(activity.findViewById(R.id.button_review).isEnabled());

        // Every cell becomes one YELLOW placeholder with a null id and price 0. The stored item is
        // then a real gun with id 23 to 27, so a YELLOW stop is replaced by a draw from that
        // range.
        Collections.fill(row(activity).getGuns(),
                new Inventory(new GunType(null, "special", "rare.png", GunQuality.YELLOW, 0f), GunState.FACTORY_NEW, 0f, false));
        open(activity);
        Inventory knife = stored().get(1);
        assertTrue(knife.getType().id >= 23 && knife.getType().id <= 27);
        assertEquals(knife.getType().name, text(activity, R.id.gun_name));

        Screens.click(activity, R.id.button_sell);
        AlertDialog dialog = (AlertDialog) Screens.latestDialog();
        // The dialog text takes the gun name and the price formatted with two decimals.
        assertEquals(activity.getString(R.string.dialog_sell_description, knife.getType().name,
                String.format("%.2f", knife.price)), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // 247.5 minus a second 2.50 leaves 245, and selling adds the knife's price. Only the first
        // item is left in the database.
        assertEquals(245f + knife.price, Preferences.getMoney(), 0.01f);
        assertEquals(1, stored().size());
    }

    @Test
    public void withoutMoneyTheGetCoinsDialogShowsAndNothingIsTaken() {
        // 2 is below the 2.50 price, so opening must be refused.
        Preferences.saveMoney(2f);
        MainMenuActivity activity = openAlpha();
        Screens.click(activity, R.id.button_review);
        assertEquals(activity.getString(R.string.dialog_little_money_message), message((AlertDialog) Screens.latestDialog()));
        assertEquals(2f, Preferences.getMoney(), 0f);
        // Fifteen simulated seconds pass to show that no delayed opening stores an item anyway.
        Screens.idleFor(15000);
        assertEquals(0, stored().size());
    }

    @Test
    public void specialCaseDrawsGunsOfItsQuality() {
        MainMenuActivity activity = Screens.startMain();
        // Position 0 of the special grid is the Dark Blue case.
        CasesFragmentTest.tap((GridView) activity.findViewById(R.id.grid_special), 0);
        Screens.idleFor(3000);
        assertEquals("Dark Blue", text(activity, R.id.case_name));
        // The grid must hold exactly as many guns as there are DARK_BLUE types in the database.
        assertEquals(DBHelper.getRead().query(GunType.class).withSelection("quality=?", "DARK_BLUE").list().size(),
                ((GridView) activity.findViewById(R.id.grid_guns)).getCount());
        for (Inventory item : row(activity).getGuns()) {
            assertEquals(GunQuality.DARK_BLUE, item.getType().quality);
        }
        open(activity);
        assertEquals(GunQuality.DARK_BLUE, stored().get(0).getType().quality);
    }

    @Test
    public void passingARankShowsTheNewRank() {
        // With 14 cases already opened, the 15th crosses into Silver II, which raises a toast and
        // changes the rank label.
        Preferences.setOpenedCases(14);
        MainMenuActivity activity = openAlpha();
        open(activity);
        assertEquals(activity.getString(R.string.new_rank_message, "Silver II"), ShadowToast.getTextOfLatestToast());
        assertEquals("Silver II", text(activity, R.id.rank_name));
    }

    @Test
    public void tappedRowCellIsSelectedInTheRepeatedHalfAndARemovedSelectionIsCleared() {
        MainMenuActivity activity = openAlpha();
        RecyclerView view = (RecyclerView) activity.findViewById(R.id.row_guns);
        RecycleInventoryAdapter row = row(activity);
        int size = row.getGuns().size();
        // Position size + 1 lies in the repeated second copy of the list and maps to index 1.
        view.scrollToPosition(size + 1);
        Screens.idle();
        view.getLayoutManager().findViewByPosition(size + 1).performClick();
        Screens.idle();
        assertSame(row.getGuns().get(1), row.getSelectedItem());
        assertEquals(R.drawable.selected_item_background,
                shadowOf(view.getLayoutManager().findViewByPosition(size + 1).getBackground()).getCreatedFromResId());

        // Selecting the last item and then removing it must leave no selection behind.
        row.setSelectedPosition(size - 1);
        row.remove(size - 1);
        assertNull(row.getSelectedItem());
    }

    private static MainMenuActivity openAlpha() {
        MainMenuActivity activity = Screens.startMain();
        CasesFragmentTest.tap((GridView) activity.findViewById(R.id.grid_cases), 0);
        // Two simulated seconds let the move to the detail screen finish.
        Screens.idleFor(2000);
        return activity;
    }

    private static void open(Activity activity) {
        Screens.click(activity, R.id.button_review);
        View panel = activity.findViewById(R.id.confirm_panel);
        // The loop stops as soon as the panel shows, and the assertion after it fails if 30
        // seconds were not enough.
        for (int i = 0; i < 30 && panel.getVisibility() != View.VISIBLE; i++) {
            Screens.idleFor(1000);
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    private static RecycleInventoryAdapter row(Activity activity) {
        return (RecycleInventoryAdapter) ((RecyclerView) activity.findViewById(R.id.row_guns)).getAdapter();
    }

    static List<Inventory> stored() {
        // Ordering by _id puts rows in insertion order, so index 0 is the first item stored.
        return DBHelper.getRead().query(Inventory.class).orderBy("_id").list();
    }

    static String key(Inventory item) {
        // Name, state, price and the StatTrak flag are concatenated into one comparable string.
        return item.getType().name + item.state + item.price + item.isStatTrack;
    }

    static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Text is trimmed because some labels carry padding spaces.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }
}
