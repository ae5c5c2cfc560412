/*
 * Checks GunUtils draws against data from the database. The checks cover quality shares per case,
 * price-band shares in the special row, state and StatTrak pricing of single items, and trade-up
 * outcomes. Each large draw has N items. assertShare accepts a count whose share lies within five
 * binomial standard deviations of the expected share. counts() both tallies a row by quality
 * ordinal and asserts the row has exactly N items, which assertShare's division relies on.
 */
package com.belbelix.caseopener.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.types.GunState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GunUtilsTest {

    private static final int N = 4000;

    @Test
    public void rowFollowsTheCaseProperties() {
        // A souvenir case must never yield yellow, and about a quarter of its row is white.
        Case souvenir = byName("Cobblestone Souvenir");
        int[] counts = counts(GunUtils.generateGunsRow(DBHelper.getGunTypesBy(souvenir, true), N, souvenir));
        assertEquals(0, counts[GunQuality.YELLOW.ordinal()]);
        assertShare(0.25, counts[GunQuality.WHITE.ordinal()]);

        // The Alpha case has no white or blue. About half is dark blue and about 1% yellow.
        Case alpha = byName("Alpha Case");
        counts = counts(GunUtils.generateGunsRow(DBHelper.getGunTypesBy(alpha, true), N, alpha));
        assertEquals(0, counts[GunQuality.WHITE.ordinal()] + counts[GunQuality.BLUE.ordinal()]);
        assertShare(0.5, counts[GunQuality.DARK_BLUE.ordinal()]);
        assertShare(0.01, counts[GunQuality.YELLOW.ordinal()]);
    }

    @Test
    public void specialRowIsDrawnByPriceBands() {
        List<GunType> guns = DBHelper.getRead().query(GunType.class).withSelection("quality=?", "DARK_BLUE").list();
        int[] bands = new int[4];
        for (Inventory item : GunUtils.generateGunsRowByPrice(guns, N, GunQuality.DARK_BLUE)) {
            float price = item.getType().price;
            // Bands split at prices 0.5, 1 and 3, expected to hold 60%, 30%, 7% and 3% of the row.
            bands[price < 0.5f ? 0 : price < 1f ? 1 : price < 3f ? 2 : 3]++;
        }
        assertShare(0.6, bands[0]);
        assertShare(0.3, bands[1]);
        assertShare(0.07, bands[2]);
        assertShare(0.03, bands[3]);

        // With every gun priced 1 up to 3 removed, draws must still come only from the given list,
        // so an empty band does not bring in other guns.
        List<GunType> withoutThirdBand = new ArrayList<>();
        for (GunType gun : guns) {
            if (gun.price < 1f || gun.price >= 3f) withoutThirdBand.add(gun);
        }
        for (Inventory item : GunUtils.generateGunsRowByPrice(withoutThirdBand, N, GunQuality.DARK_BLUE)) {
            assertTrue(withoutThirdBand.contains(item.getType()));
        }
    }

    @Test
    public void inventoryPriceFollowsStateAndStatTrakNeverOnSouvenirsOrGloves() {
        // A fixed seed keeps the 4000 single-item draws repeatable.
        Random rnd = new Random(7);
        GunType gun = new GunType(22L, "AWP", "22.png", GunQuality.RED, 500f);
        Set<GunState> states = EnumSet.noneOf(GunState.class);
        int statTrak = 0;
        for (int i = 0; i < N; i++) {
            Inventory item = GunUtils.generateInventory(gun, rnd);
            // Price is base price times state factor, doubled for StatTrak; a StatTrak draw of
            // this 500 gun costs 1000 times its state factor.
            assertEquals(500f * item.state.factor * (item.isStatTrack ? 2f : 1f), item.price, 0.001f);
            states.add(item.state);
            statTrak += item.isStatTrack ? 1 : 0;
        }
        // Every state must appear at least once, and about 10% of items are StatTrak.
        assertEquals(GunState.values().length, states.size());
        assertShare(0.1, statTrak);
        // For each of the four listed ids, 300 draws must never set StatTrak.
        for (long id : new long[]{500, 603, 898, 1104}) {
            GunType souvenirOrGlove = new GunType(id, "S", "s.png", GunQuality.PINK, 1f);
            for (int i = 0; i < 300; i++) {
                assertFalse(GunUtils.generateInventory(souvenirOrGlove, rnd).isStatTrack);
            }
        }
    }

    @Test
    public void tradeUpDrawsCaseAndStatTrakByTheirShareOfTheTen() {
        // Ten inputs: three StatTrak items of ids 1 to 3, and seven plain ones cycling over ids
        // 150 to 153.
        List<Inventory> ten = new ArrayList<>();
        for (int i = 0; i < 3; i++) ten.add(item(1 + i, true));
        for (int i = 0; i < 7; i++) ten.add(item(150 + i % 4, false));

        int bravo = 0;
        int statTrak = 0;
        for (int i = 0; i < 100; i++) {
            Inventory up = GunUtils.tradeUp(ten);
            long id = up.getType().id;
            assertEquals(GunQuality.PURPLE, up.getType().quality);
            assertTrue(id >= 5 && id <= 9 || id >= 154 && id <= 157);
            // StatTrak trade-up results are priced with GunQuality.PURPLE.factor, not the doubling
            // used by generateInventory.
            float factor = up.isStatTrack ? GunQuality.PURPLE.factor : 1f;
            assertEquals(up.getType().price * up.state.factor * factor, up.price, 0.001f);
            if (id >= 154) bravo++;
            if (up.isStatTrack) statTrak++;
        }
        // Seven of ten inputs come from the second group and three are StatTrak, so about 70 and
        // 30 of 100 are expected; the bounds are wide because only 100 draws are made.
        assertTrue("Bravo drawn " + bravo + "/100, 70 expected", bravo > 45 && bravo < 95);
        assertTrue("StatTrak " + statTrak + "/100, 30 expected", statTrak > 10 && statTrak < 50);
    }

    /**
     * Builds a field-tested item of the given database type whose price is the type's own price.
     */
    private static Inventory item(long id, boolean statTrak) {
        GunType type = DBHelper.getRead().get(GunType.class, id);
        return new Inventory(type, GunState.FIELD_TESTED, type.price, statTrak);
    }

    private static Case byName(String name) {
        return DBHelper.getRead().query(Case.class).withSelection("name=?", name).get();
    }

    private static int[] counts(List<Inventory> row) {
        assertEquals(N, row.size());
        int[] counts = new int[GunQuality.values().length];
        for (Inventory item : row) {
            counts[item.getType().quality.ordinal()]++;
        }
        return counts;
    }

    /**
     * Example: expected 0.25 gives sd = sqrt(0.25 × 0.75 / 4000) ≈ 0.00685, so 5 sd ≈ 0.034. The
     * count must then lie between about 863 and 1137.
     */
    private static void assertShare(double expected, int count) {
        double share = (double) count / N;
        double sd = Math.sqrt(expected * (1 - expected) / N);
        assertTrue("share " + share + " expected " + expected, Math.abs(share - expected) < 5 * sd);
    }
}
