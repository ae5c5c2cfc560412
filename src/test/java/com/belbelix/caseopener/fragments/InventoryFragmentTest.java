/*
 * Checks the inventory screen, which is menu entry 1, under Robolectric. Items are written
 * straight to the database with put while another screen (entry 0) is shown, and reopening the
 * inventory makes the screen read them again. The tests check price ordering, the top panel for
 * the selected item, selling through a confirmation dialog, and sharing, which needs the storage
 * permission and writes a picture to MediaStore.
 */
package com.belbelix.caseopener.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.dialogs.DialogShareInventory;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InventoryFragmentTest {

    @Test
    public void listsItemsByPriceAndShowsTheSelectedOne() {
        MainMenuActivity activity = Screens.startMain();
        Screens.openMenu(activity, 1);
        // An empty inventory shows the default message and hides the top panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.default_message).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.top_panel).getVisibility());

        // The test leaves the inventory before inserting so the next open lists the new rows.
        Screens.openMenu(activity, 0);
        put(1, GunState.FIELD_TESTED, 0.45f, false);
        put(22, GunState.MINIMAL_WEAR, 1750f, true);
        put(500, GunState.FACTORY_NEW, 0.1f, false);
        Screens.openMenu(activity, 1);
        GridView grid = (GridView) activity.findViewById(R.id.grid_guns);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(text(grid.getChildAt(i), R.id.text));
        }
        // The grid sorts by price from highest to lowest (1750, 0.45, 0.1), and each cell shows
        // the weapon and skin on two lines.
        assertEquals(Arrays.asList("M4A4\nHowl", "MP9\nStorm", "Nova\nGreen Apple"), names);
        // The most expensive item is selected at first, and its StatTrak flag adds the prefix to
        // the state.
        assertTop(activity, "StatTrak™ Minimal Wear", "M4A4 | Howl", "Sell for $1750.00", R.color.gun_quality_red);

        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertTop(activity, "Factory New", "Nova | Green Apple", "Sell for $0.10", R.color.gun_quality_white2);
    }

    @Test
    public void sellAddsThePriceAndShowsTheNextItem() {
        put(22, GunState.BATTLE_SCARED, 500f, false);
        put(1, GunState.FACTORY_NEW, 0.6f, false);
        MainMenuActivity activity = Screens.startMain();
        Screens.openMenu(activity, 1);

        Screens.click(activity, R.id.button_sell);
        AlertDialog dialog = (AlertDialog) Screens.latestDialog();
        assertEquals("Sell M4A4 | Howl for $500.00?", DetailCaseFragmentTest.message(dialog));
        // Cancelling keeps both rows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertEquals(2, DetailCaseFragmentTest.stored().size());

        Screens.click(activity, R.id.button_sell);
        ((AlertDialog) Screens.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The starting 250 plus the 500 sale gives 750. The sell-only total counts just the 500
        // from the sale.
        assertEquals(750f, Preferences.getMoney(), 0.001f);
        assertEquals(500f, Preferences.getOnlySellMoney(), 0.001f);
        assertEquals(1, DetailCaseFragmentTest.stored().size());
        // After the sale, the 0.6 item moves into the top panel.
        assertEquals("MP9 | Storm", text(activity.findViewById(R.id.top_panel), R.id.gun_name));
    }

    @Test
    public void shareAsksForStorageThenSharesThePanelPicture() {
        put(22, GunState.FIELD_TESTED, 750f, true);
        MainMenuActivity activity = Screens.startMain();
        Screens.openMenu(activity, 1);

        Screens.click(activity, R.id.button_share);
        // Without the permission, the first press only requests WRITE_EXTERNAL_STORAGE and opens
        // no dialog.
        assertNull(Screens.latestDialog());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.click(activity, R.id.button_share);
        Dialog dialog = Screens.latestDialog();
        assertTrue(dialog instanceof DialogShareInventory && dialog.isShowing());
        View panel = dialog.findViewById(R.id.top_panel);
        assertEquals("M4A4 | Howl", text(panel, R.id.gun_name));
        // The shared panel formats the price with a space after the dollar sign, unlike the sell
        // button.
        assertEquals("$ 750.00", text(panel, R.id.gun_price));

        shadowOf(activity).clearNextStartedActivities();
        // without --add-opens java.base/java.io the host cannot close a real file descriptor: hand MediaStore a plain stream
        Uri saved = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Bytes written to this URI land in picture, so a non-empty stream proves the image was
        // saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(saved, picture);
        dialog.findViewById(R.id.button_share).performClick();
        Screens.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The app starts a chooser that wraps the actual ACTION_SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text joins the name, the StatTrak mark and the state label.
        assertEquals(activity.getString(R.string.sharing_message, "M4A4 | Howl StatTrak™  Field-Tested"),
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(picture.size() > 0);
    }

    private static void put(long gunId, GunState state, float price, boolean statTrak) {
        // The gun type is loaded by id from the database, so the id must exist there.
        DBHelper.getWrite().put(new Inventory(DBHelper.getRead().get(GunType.class, gunId), state, price, statTrak));
    }

    private static void assertTop(Activity activity, String state, String name, String sell, int color) {
        View top = activity.findViewById(R.id.top_panel);
        assertEquals(state, text(top, R.id.gun_state));
        assertEquals(name, text(top, R.id.gun_name));
        assertEquals(sell, text(top, R.id.button_sell));
        // The colour is resolved from resources because the quality mark's background is a
        // ColorDrawable.
        assertEquals(activity.getResources().getColor(color),
                ((ColorDrawable) top.findViewById(R.id.quality_mark).getBackground()).getColor());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }
}
