/*
 * Checks two DBHelper queries against the seeded database: which inventory items may enter
 * contracts, and the gun types of a case with and without knives. The gun type list is also sent
 * through a round trip in Preferences.
 */
package com.belbelix.caseopener.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void contractsLeaveOutTopQualityOfCasesWithoutRedAndBravoIds() {
        // Nine items are added, one per type, and only 15, 154, 591 and 246 come back, in the
        // order they were added. The other five types are left out of contracts.
        for (long id : new long[]{15, 154, 155, 157, 158, 160, 591, 592, 246}) {
            GunType type = DBHelper.getRead().get(GunType.class, id);
            DBHelper.getWrite().put(new Inventory(type, GunState.WELL_WORN, type.price, false));
        }
        List<Long> ids = new ArrayList<>();
        for (Inventory inventory : DBHelper.getInventoriesForContracts()) ids.add(inventory.getType().id);
        assertEquals(Arrays.asList(15L, 154L, 591L, 246L), ids);
    }

    @Test
    public void caseWithoutKnivesHasNoKnifeTypesAndSavedListsKeepTheirType() {
        Case souvenir = DBHelper.getRead().query(Case.class).withSelection("name=?", "Cobblestone Souvenir").get();
        // With false the list is empty for this case. With true it has at least one type, whose
        // name is compared below.
        assertTrue(DBHelper.getGunTypesBy(souvenir, false).isEmpty());

        ArrayList<GunType> saved = new ArrayList<>(DBHelper.getGunTypesBy(souvenir, true));
        Preferences.saveList(saved, "KEY_TEST_LIST");
        // The element class is passed so the loaded list holds GunType objects. Its size and first
        // name must match the saved list.
        List<GunType> loaded = Preferences.loadList("KEY_TEST_LIST", GunType.class);
        assertEquals(saved.size(), loaded.size());
        assertEquals(saved.get(0).name, loaded.get(0).name);
    }
}
