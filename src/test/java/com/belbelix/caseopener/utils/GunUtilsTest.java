package com.belbelix.caseopener.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.types.GunState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GunUtilsTest {

    @Test
    public void tradeUpDrawsCaseAndStatTrakByTheirShareOfTheTen() {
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
            float factor = up.isStatTrack ? GunQuality.PURPLE.factor : 1f;
            assertEquals(up.getType().price * up.state.factor * factor, up.price, 0.001f);
            if (id >= 154) bravo++;
            if (up.isStatTrack) statTrak++;
        }
        assertTrue("Bravo drawn " + bravo + "/100, 70 expected", bravo > 45 && bravo < 95);
        assertTrue("StatTrak " + statTrak + "/100, 30 expected", statTrak > 10 && statTrak < 50);
    }

    private static Inventory item(long id, boolean statTrak) {
        GunType type = DBHelper.getRead().get(GunType.class, id);
        return new Inventory(type, GunState.FIELD_TESTED, type.price, statTrak);
    }
}
