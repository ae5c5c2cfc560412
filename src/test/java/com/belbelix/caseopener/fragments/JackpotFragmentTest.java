/*
 * Runs the jackpot screen, menu entry 3, on an activity whose controller stays in a field so that
 * @After can pause, stop and destroy it. openJackpot dismisses the instruction dialog, and view,
 * text and click then work inside the fragment currently shown. The tests fill the pot through the
 * selection screen, choose a price level, and play a full round with the simulated clock until the
 * roulette ends and the countdown to the next jackpot runs.
 */
package com.belbelix.caseopener.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;
import com.belbelix.caseopener.model.types.PriceLevel;
import com.belbelix.caseopener.receivers.BaseReceiver;
import com.belbelix.caseopener.utils.GunUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class JackpotFragmentTest {
    /**
     * The controller is kept so that destroy can take the activity through its lifecycle after
     * each test.
     */
    private ActivityController<MainMenuActivity> controller;
    private MainMenuActivity activity;

    /**
     * The default time zone is captured when the instance is built and restored in destroy,
     * because one test replaces it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void destroy() {
        controller.pause().stop().destroy();
        TimeZone.setDefault(zone);
    }

    @Test
    public void addBringsChosenInventoryIntoTheJackpot() {
        // There are three items, and the two picked below sum to 0.30 + 0.70 = 1.00.
        put(1, 0.3f);
        put(2, 0.7f);
        put(500, 0.05f);
        openJackpot();
        // Start stays disabled while the pot is empty.
        assertFalse(view(R.id.button_start).isEnabled());

        click(R.id.button_add);
        assertTrue(Screens.current(activity) instanceof JackpotSelectFragment);
        GridView inventory = (GridView) view(R.id.inventory_grid);
        assertEquals(3, inventory.getCount());
        assertFalse(view(R.id.button_trade_up).isEnabled());
        // Clicking position 0 twice picks two different items, since the total reaches $1.00, so
        // the first pick no longer sits at position 0.
        inventory.performItemClick(null, 0, 0);
        inventory.performItemClick(null, 0, 0);
        assertEquals("$1.00", text(R.id.text_total_price).trim());

        click(R.id.button_trade_up);
        assertTrue(Screens.current(activity) instanceof JackpotFragment);
        assertEquals(2, ((ListView) view(R.id.list_items)).getCount());
        // Two items out of a limit of 50.
        assertEquals("2/50", text(R.id.text_gun_count));
        assertEquals("Total: $1.00", text(R.id.text_total_money).trim());
        // Only the player's items are in the pot, so the chance is 100%.
        assertEquals("Your chance: 100%", text(R.id.text_jackpot_chance));
        assertTrue(view(R.id.button_start).isEnabled());
    }

    @Test
    public void settingsChoosePriceLevel() {
        openJackpot();
        Dialog dialog = chooseLevel(PriceLevel.LOW);
        // Choosing a level closes the dialog and renames the settings button.
        assertFalse(dialog.isShowing());
        assertEquals("Low rates", text(R.id.button_settings));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-hdpi")
    public void startFillsPotThenRouletteSettlesAndCountdownRuns() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // a half-hour zone must not shift the countdown
        put(1, 0.05f);
        put(500, 0.05f);
        openJackpot();
        click(R.id.button_add);
        ((GridView) view(R.id.inventory_grid)).performItemClick(null, 0, 0);
        click(R.id.button_trade_up);
        chooseLevel(PriceLevel.HIGH);
        List<GunType> guns = GunUtils.sortByPrice(DBHelper.getRead().query(GunType.class).list());
        // highFrom is the price at index size / 4 * 3 of the list returned by
        // GunUtils.sortByPrice; with 100 gun types that is index 75. Every item added for the
        // other players must cost at least this much.
        float highFrom = guns.get(guns.size() / 4 * 3).price;

        ShadowChoreographer.setPaused(true); // the spinning star's frames must not move the clock on their own
        click(R.id.button_start);
        ListView pot = (ListView) view(R.id.list_items);
        // Right after start the pot still holds only the player's two items, and settings are
        // locked for the round.
        assertEquals(2, pot.getCount());
        assertFalse(view(R.id.button_settings).isEnabled());
        Screens.idleFor(499);
        // Nothing is added within the first 499 ms.
        assertEquals(2, pot.getCount());
        int seen = 0;
        int chance = 100;
        // The loop polls every 100 ms for at most 75 simulated seconds. Each newest item must meet
        // the HIGH level, and the player's chance may only fall. seen keeps the last non-empty
        // count.
        for (int ms = 0; ms < 75000 && pot.getCount() > 0; ms += 100) {
            seen = pot.getCount();
            Inventory last = (Inventory) pot.getItemAtPosition(seen - 1);
            assertTrue(last.getType().price >= highFrom);
            int now = Integer.parseInt(text(R.id.text_jackpot_chance).replaceAll("\\D", ""));
            assertTrue(now <= chance);
            chance = now;
            Screens.idleFor(100);
        }
        // items come at least 500 ms apart: the 50th starts the roulette, whose end empties the pot
        assertEquals(50, seen);
        // 0 is the last chance read before the pot emptied.
        assertEquals(0, chance);
        Screens.idleFor(1000);
        // One more second lets the verdict appear.
        assertEquals("You lost", text(R.id.text_jackpot_chance));
        RecyclerView users = (RecyclerView) view(R.id.row_users);
        View line = users.findChildViewUnder(users.getWidth() / 2f, users.getHeight() / 2f);
        assertEquals(54, users.getChildAdapterPosition(line)); // user 24, whose isWin the verdict reads
        assertEquals(activity.getResources().getColor(R.color.lose_user_background),
                ((ColorDrawable) line.findViewById(R.id.color).getBackground()).getColor());
        // Both 0.05 items were put into the round, but only gun 1 was added to the pot, so gun 500
        // stays.
        List<Inventory> left = DBHelper.getRead().query(Inventory.class).list();
        assertEquals(1, left.size());
        assertEquals(500L, (long) left.get(0).getType().id);
        long next = Preferences.getNextJackpotTime();
        long expected = System.currentTimeMillis() + Preferences.getRank().getJackpotTime();
        // The next jackpot must be about now plus the rank's wait, give or take a minute. The
        // alarm must fire at exactly that stored time and carry the jackpot receiver action.
        assertTrue(Math.abs(expected - next) < 60000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)
                activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(next, alarm.getTriggerAtMs());
        assertEquals(BaseReceiver.JACKPOT_RECEIVER_INTENT, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertCountdown();

        // Leaving and reopening the screen must show the countdown again rather than a fresh pot.
        Screens.openMenu(activity, 0);
        Screens.openMenu(activity, 3);
        assertCountdown();
    }

    private void assertCountdown() throws InterruptedException {
        assertFalse(view(R.id.button_add).isEnabled());
        assertFalse(view(R.id.button_start).isEnabled());
        assertEquals(activity.getString(R.string.jackpot_next_jackpot), text(R.id.text_total_money));
        // Up to 100 real sleeps of 20 ms wait for the mm:ss text, since the countdown is read
        // against wall-clock time.
        for (int i = 0; i < 100 && !text(R.id.text_gun_count).matches("\\d\\d:\\d\\d"); i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        // Only 29 or 30 minutes are accepted, so the remaining time must start near half an hour
        // and must not be moved by the zone offset.
        assertTrue(text(R.id.text_gun_count).matches("(29|30):\\d\\d"));
    }

    private void openJackpot() {
        Screens.allowSounds();
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        activity = controller.get();
        Screens.idle();
        Screens.openMenu(activity, 3);
        // The instruction dialog shows when the screen opens and must be dismissed before the
        // screen's own views are used.
        Dialog instruction = ShadowDialog.getLatestDialog();
        assertTrue(instruction.isShowing());
        instruction.dismiss();
        Screens.idle();
    }

    private Dialog chooseLevel(PriceLevel level) {
        click(R.id.button_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.price_levels)).performItemClick(null, level.ordinal(), 0);
        Screens.idle();
        return dialog;
    }

    private View view(int id) {
        // Ids are looked up inside the current fragment's view, so a matching id on another screen
        // is not picked up.
        return ((Fragment) Screens.current(activity)).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        Screens.idle();
    }

    private static void put(long id, float price) {
        GunType type = DBHelper.getRead().get(GunType.class, id);
        // Every item is BATTLE_SCARED without StatTrak; only the type and price vary.
        DBHelper.getWrite().put(new Inventory(type, GunState.BATTLE_SCARED, price, false));
    }
}
