/*
 * Builds databases the way older app versions left them and checks that CasesSQLiteHelper upgrades
 * each to version 17. After the upgrade, the current cases, the corrected gun name and image, and
 * the player's inventory must all be there. For each old version the test closes the singleton
 * helper, recreates the file with Cupboard tables, loads the raw data sets of that version, adds
 * one inventory item and stamps the version. Only then does it let the helper reopen the file.
 */
package com.belbelix.caseopener.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

@RunWith(RobolectricTestRunner.class)
public class CasesSQLiteHelperTest {

    @Test
    public void olderDatabasesOpenAsTheCurrentVersion() {
        Context app = RuntimeEnvironment.getApplication();
        // The arrays are paired by index: version 1 had data set 1, version 7 sets 1 to 6, version
        // 10 sets 1 to 7, and version 16 sets 1 to 12.
        int[] versions = {1, 7, 10, 16};
        int[] filesThen = {1, 6, 7, 12};
        for (int v = 0; v < versions.length; v++) {
            // The helper is closed first so that the file is deleted and rebuilt without an open
            // connection on it.
            CasesSQLiteHelper.getInstance().close();
            File file = app.getDatabasePath("caseopener.db");
            SQLiteDatabase.deleteDatabase(file);
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            DatabaseCompartment old = CupboardFactory.cupboard().withDatabase(db);
            old.createTables();
            for (int i = 1; i <= filesThen[v]; i++) {
                // Set 1 uses the bare names gun_types and cases, and later sets add a _vN suffix.
                // Set 6 reads gun_types_v6_1 for its gun types but cases_v6 for its cases.
                String suffix = i == 1 ? "" : "_v" + i;
                DBHelper.initDB(db, raw(app, "gun_types" + (i == 6 ? "_v6_1" : suffix)), raw(app, "cases" + suffix));
            }
            if (versions[v] == 10) {
                // A version 10 database carries a different spelling of gun 246's name, which the
                // upgrade must replace with the expected one.
                db.execSQL("UPDATE GunType SET name = 'P90 | Death by Kity' WHERE _id = 246");
            }
            GunType gun = old.get(GunType.class, 20L);
            old.put(new Inventory(gun, GunState.FIELD_TESTED, 15f, true));
            db.setVersion(versions[v]);
            db.close();

            CasesSQLiteHelper.init(app);
            assertEquals(17, CasesSQLiteHelper.getRead().getVersion());
            List<String> names = new ArrayList<>();
            for (Case c : DBHelper.getRead().query(Case.class).list()) {
                names.add(c.name);
                if (c.name.equals("Italy")) {
                    // After an upgrade from version 7, Italy's price is 8; from any other version
                    // it is 5.
                    assertEquals(versions[v] == 7 ? 8f : 5f, c.price, 0f);
                }
            }
            Collections.sort(names);
            assertEquals(Arrays.asList("Alpha Case", "Bravo Case", "Cobblestone Souvenir", "Echo Case",
                    "Foxtrot Case", "Italy"), names);
            assertEquals("P90 | Death by Kitty", DBHelper.getRead().get(GunType.class, 246L).name);
            // Gun 11's image keeps the .png name only when the upgrade starts from version 1.
            assertEquals(versions[v] == 1 ? "11.png" : "11.jpg", DBHelper.getRead().get(GunType.class, 11L).image);
            List<Inventory> inventory = DBHelper.getRead().query(Inventory.class).list();
            // The single inventory row survives the upgrade and still points to its gun type.
            assertEquals(1, inventory.size());
            assertEquals(gun.name, inventory.get(0).getType().name);
        }
    }

    /**
     * Returns the raw resource id for the file name, or 0 when no such resource exists.
     */
    private static int raw(Context app, String name) {
        return app.getResources().getIdentifier(name, "raw", app.getPackageName());
    }
}
