/*
 * Creates and upgrades the SQLite database whose tables Cupboard maps from Case, Inventory and
 * GunType. The static block configures the global Cupboard before any helper exists, and init must
 * run before getInstance or getRead because both read the static instance. onCreate builds the
 * tables, seeds every numbered pair of raw JSON resources through DBHelper.initDB, and then posts
 * a one-off copy of inventory rows from another app's content provider. onUpgrade runs every step
 * whose version threshold the stored version has not reached, so a device that skipped several
 * releases gets all the missing data sets in order.
 */
package com.belbelix.caseopener.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;

import java.util.List;

import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

public class CasesSQLiteHelper extends SQLiteOpenHelper {
    private final String TAG = "TAG_" + getClass().getSimpleName();

    private static final String DATABASE_NAME = "caseopener.db";
    /**
     * Raising this number makes the platform call onUpgrade with the stored version as oldVersion,
     * so each new data set needs both an `oldVersion < N` branch in onUpgrade (N being the new
     * version) and a matching line in onCreate for fresh installs.
     */
    private static final int DATABASE_VERSION = 17;
    private static CasesSQLiteHelper instance; //singleton
    /**
     * Content provider of a separate app, read once in onCreate; when it is absent the query
     * throws and the catch there absorbs it.
     */
    private static final Uri OLD_INVENTORY_CONTENT_URI = Uri.parse("content://" + "com.lightside.cases.data"
            + "/" + "Inventory");

    static {
        // Runs when the class loads, so the shared Cupboard is configured and the entities are
        // registered before onCreate or onUpgrade touch tables; the converter lets Case's long[]
        // id lists be stored in a single column.
        CupboardFactory.setCupboard(new CupboardBuilder()
                .registerFieldConverter(long[].class, Case.CONVERTER_GUN_LIST)
                .useAnnotations().build());
        CupboardFactory.cupboard().register(Case.class);
        CupboardFactory.cupboard().register(Inventory.class);
        CupboardFactory.cupboard().register(GunType.class);
    }


    public CasesSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns null until init has been called.
     */
    public static CasesSQLiteHelper getInstance() {
        return instance;
    }

    /**
     * Needs init to have run first, since it dereferences the static instance.
     */
    public static SQLiteDatabase getRead(){
        return instance.getReadableDatabase();
    }

    /**
     * Each call replaces the singleton with a new helper for the given context.
     */
    public static void init(Context context) {
        instance = new CasesSQLiteHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables must exist before the seeding below, because initDB inserts rows into them.
        CupboardFactory.cupboard().withDatabase(db).createTables();
        Log.i(TAG, "onCreate");
        // Pairs are applied oldest first, the same order onUpgrade uses, so later resources are
        // written after earlier ones.
        DBHelper.initDB(db, R.raw.gun_types, R.raw.cases);
        DBHelper.initDB(db, R.raw.gun_types_v2, R.raw.cases_v2);
        DBHelper.initDB(db, R.raw.gun_types_v3, R.raw.cases_v3);
        DBHelper.initDB(db, R.raw.gun_types_v4, R.raw.cases_v4);
        DBHelper.initDB(db, R.raw.gun_types_v5, R.raw.cases_v5);
        DBHelper.initDB(db, R.raw.gun_types_v6_1, R.raw.cases_v6);
        DBHelper.initDB(db, R.raw.gun_types_v7, R.raw.cases_v7);
        DBHelper.initDB(db, R.raw.gun_types_v8, R.raw.cases_v8);
        DBHelper.initDB(db, R.raw.gun_types_v9, R.raw.cases_v9);
        DBHelper.initDB(db, R.raw.gun_types_v10, R.raw.cases_v10);
        DBHelper.initDB(db, R.raw.gun_types_v11, R.raw.cases_v11);
        DBHelper.initDB(db, R.raw.gun_types_v12, R.raw.cases_v12);
        DBHelper.initDB(db, R.raw.gun_types_v13, R.raw.cases_v13);

        // migrate inventory from the old app's content provider, if present
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Throwable is caught so a missing provider or any mapping failure only logs and
                // never stops the app.
                try {
                    List<Inventory> inventories = CupboardFactory.cupboard().withContext(CasesApp.getAppContext())
                            .query(OLD_INVENTORY_CONTENT_URI, Inventory.class).list();
                    if (inventories != null && !inventories.isEmpty()) {
                        CupboardFactory.cupboard().withDatabase(instance.getWritableDatabase())
                                .put(inventories);
                        // Replaces the balance with NEW_APP_REWARD_MONEY rather than adding to it,
                        // and only when at least one row was copied.
                        Preferences.saveMoney(Preferences.NEW_APP_REWARD_MONEY);
                    }
                } catch (Throwable e) {
                    Log.e("TAG_DB", "" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);

        // Adds any new tables or columns before the data steps below write to them.
        CupboardFactory.cupboard().withDatabase(db).upgradeTables();
        // The `<` thresholds are cumulative: for example oldVersion 12 fails this test and the
        // ones up to `< 12`, then runs the `< 13` through `< 17` branches, loading sets v9 to v13
        // in that order.
        if (oldVersion < 2) {
            DBHelper.initDB(db, R.raw.gun_types_v2, R.raw.cases_v2);
        }

        if (oldVersion < 3) {
            GunType gunType = CupboardFactory.cupboard().withDatabase(db)
                    .query(GunType.class).byId(11L).get();
            gunType.image = "11.png";
            CupboardFactory.cupboard().withDatabase(db).put(gunType);
        }

        if (oldVersion < 4) {
            DBHelper.initDB(db, R.raw.gun_types_v3, R.raw.cases_v3);
        }

        if (oldVersion < 5) {
            DBHelper.initDB(db, R.raw.gun_types_v4, R.raw.cases_v4);
        }

        if (oldVersion < 6) {
            DBHelper.initDB(db, R.raw.gun_types_v5, R.raw.cases_v5);
        }


        if (oldVersion < 7) {
            DBHelper.initDB(db, R.raw.gun_types_v6_1, R.raw.cases_v6);
            Log.i(TAG, "oldVersion < 7 R.raw.gun_types_v6_1, R.raw.cases_v6");
        }

        // Equality branches apply only to a device stored at exactly that version; oldVersion 7
        // skips the `< 7` branch, re-puts gun_types_v6_1 here, and still continues into `< 10` and
        // later.
        if (oldVersion == 7) {
            Log.i(TAG, "oldVersion == 7 R.raw.gun_types_v6_1");
            DBHelper.putGunTypes(db, R.raw.gun_types_v6_1);
            List<Case> cases = CupboardFactory.cupboard().withDatabase(db)
                    .query(Case.class).list();
            // Only the first case with a matching name is changed, because the loop breaks after
            // it.
            for (Case caseObj : cases) {
                if ("Italy".equals(caseObj.name)) {
                    caseObj.price = 8f;
                    CupboardFactory.cupboard().withDatabase(db).put(caseObj);
                    break;
                }
            }
        }

        // A device at version 8 only gets the gun types reapplied, with no case changes.
        if (oldVersion == 8) {
            DBHelper.putGunTypes(db, R.raw.gun_types_v6_1);
        }

        if (oldVersion < 10) {
            DBHelper.initDB(db, R.raw.gun_types_v7, R.raw.cases_v7);
        }

        if (oldVersion < 11) { //fix name
            GunType gunType = CupboardFactory.cupboard().withDatabase(db)
                    .query(GunType.class).byId(246L).get();
            gunType.name = "P90 | Death by Kitty";
            CupboardFactory.cupboard().withDatabase(db).put(gunType);
        }

        if (oldVersion < 12) {
            DBHelper.initDB(db, R.raw.gun_types_v8, R.raw.cases_v8);
        }

        if (oldVersion < 13) {
            DBHelper.initDB(db, R.raw.gun_types_v9, R.raw.cases_v9);
        }

        if (oldVersion < 14) {
            DBHelper.initDB(db, R.raw.gun_types_v10, R.raw.cases_v10);
        }

        if (oldVersion < 15) {
            DBHelper.initDB(db, R.raw.gun_types_v11, R.raw.cases_v11);
        }

        if (oldVersion < 16){
            DBHelper.initDB(db, R.raw.gun_types_v12, R.raw.cases_v12);
        }

        if (oldVersion < 17){
            DBHelper.initDB(db, R.raw.gun_types_v13, R.raw.cases_v13);
        }

        Log.i(TAG, "Update DB from " + oldVersion + " to version " + newVersion);
    }

}
