/*
 * Turns raw JSON resources into GunType and Case rows, builds in-memory tables used to exclude
 * items from contracts, and runs id-list queries. initDB writes gun types first, then cases whose
 * knife and gun lists arrive as [first, last] id ranges and are expanded into full id arrays.
 * initContractExceptions must run after the database is open and populated and before
 * getInventoriesForContracts or isException, because those read the static array it fills. Queries
 * by id build an OR chain of `_id=?` terms with bound arguments through makeSelection, and JSON
 * loading returns an empty list when a resource cannot be read.
 */
package com.belbelix.caseopener.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.views.CaseView;
import com.belbelix.caseopener.model.views.GunTypeView;
import com.belbelix.caseopener.utils.GunUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

public final class DBHelper {
    /**
     * Maps each gun type id to the id of the case whose guns list contains it; when an id appears
     * in several cases, the case queried last wins.
     */
    private static Map<Long, Long> gunTypeCasesMap;
    private static long[] gunContractExceptions;

    /**
     * Gun types are written before the cases that refer to them by id.
     */
    public static void initDB(SQLiteDatabase db, int resourceGunTypes, int resourceCases) {
        DBHelper.putGunTypes(db, resourceGunTypes);
        List<CaseView> casesView = DBHelper.getCases(resourceCases);
        List<Case> cases = new ArrayList<>();
        for (CaseView cv : casesView) {
            // A range such as {5, 8} becomes {5, 6, 7, 8}; a missing range becomes an empty array.
            long[] knife = convertRangeToArray(cv.knife);
            long[] guns = convertRangeToArray(cv.guns);
            cases.add(new Case(cv.name, cv.icon, cv.type, cv.price, knife, guns));
        }
        CupboardFactory.cupboard().withDatabase(db).put(cases);
    }

    public static void putGunTypes(SQLiteDatabase db, int resourceId) {
        List<GunTypeView> gunTypeViews = DBHelper.getGunTypes(resourceId);
        List<GunType> gunTypes = new ArrayList<>();
        for (GunTypeView gunTypeView : gunTypeViews) {
            gunTypes.add(new GunType(gunTypeView));
        }
        CupboardFactory.cupboard().withDatabase(db).put(gunTypes);
    }

    private static long[] convertRangeToArray(long[] range) {
        if (range == null) {
            return new long[0];
        }
        // Expects at least two elements with range[1] >= range[0]; the count is inclusive, so {5,
        // 5} gives one id.
        long[] result = new long[(int) (range[1] - range[0] + 1)];
        for (int i = 0; i < result.length; i++) {
            result[i] = range[0] + i;
        }
        return result;
    }

    public static Map<Long, Long> getGunTypeCasesMap() {
        return gunTypeCasesMap;
    }

    public static long[] getGunContractExceptions() {
        return gunContractExceptions;
    }

    public static void initContractExceptions() {
        // Both tables are rebuilt from scratch on every call.
        gunTypeCasesMap = new Hashtable<>();
        List<Long> exceptions = new ArrayList<>();
        for (Case caseObj : CupboardFactory.cupboard().withDatabase(CasesSQLiteHelper.getRead()).query(Case.class).list()) {
            for (long id : caseObj.guns) {
                gunTypeCasesMap.put(id, caseObj.id);
            }

            // Only the case's guns are considered here, not its knife list.
            List<GunType> gunTypes = DBHelper.getGunTypesBy(caseObj, true);

            // A case holding any RED gun adds no exceptions at all.
            if (GunUtils.ifExist(gunTypes, GunQuality.RED)) {
                continue;
            }

            // findExceptions takes the first quality in this argument order that has any guns and
            // adds every gun of it; for example, a case with no PINK but two PURPLE guns adds both
            // PURPLE ids and nothing else.
            DBHelper.findExceptions(gunTypes, exceptions, GunQuality.PINK, GunQuality.PURPLE,
                    GunQuality.DARK_BLUE, GunQuality.BLUE);
        }

        // These six ids are added on every call whatever the cases hold; duplicates with ids found
        // above are harmless because isException only tests membership.
        exceptions.addAll(new ArrayList<Long>() {{
            add(155L);
            add(156L);
            add(157L);
            add(158L);
            add(159L);
            add(160L);
        }});
        gunContractExceptions = new long[exceptions.size()];
        for (int i = 0; i < exceptions.size(); i++) {
            gunContractExceptions[i] = exceptions.get(i);
        }
    }

    private static void findExceptions(List<GunType> gunTypes, List<Long> exceptions, GunQuality... quality) {
        for (GunQuality q : quality) {
            List<GunType> gunTypeBy = GunUtils.filter(gunTypes, q);
            if (!gunTypeBy.isEmpty()) {
                for (GunType gt : gunTypeBy) {
                    exceptions.add(gt.id);
                }
                break;
            }
        }
    }

    public static DatabaseCompartment getRead() {
        return CupboardFactory.cupboard().withDatabase(CasesSQLiteHelper.getRead());
    }

    public static DatabaseCompartment getWrite() {
        return CupboardFactory.cupboard().withDatabase(CasesSQLiteHelper.getInstance().getWritableDatabase());
    }

    /**
     * An empty list returns false without touching the database; otherwise true only when the
     * deleted row count equals the list size, so ids that are missing or repeated give false.
     */
    public static boolean deleteInventories(List<Inventory> inventories) {
        if (inventories.size() == 0) {
            return false;
        }
        long[] ids = new long[inventories.size()];
        for (int i = 0; i < inventories.size(); i++) {
            ids[i] = inventories.get(i).id;
        }
        StringBuilder where = new StringBuilder();
        String[] args = new String[ids.length];
        makeSelection(where, args, ids);
        int rowsAffected = getWrite().delete(Inventory.class, where.toString(), args);
        return rowsAffected == inventories.size();
    }

    public static List<GunType> getGunTypesBy(Case caseObj, boolean isGun) {
        return DBHelper.getGunTypesBy(isGun ? caseObj.guns : caseObj.knife);
    }

    public static List<GunType> getGunTypesBy(long[] ids) {
        // An empty id array returns an empty list without running a query.
        if (ids.length == 0) {
            return new ArrayList<>();
        }
        StringBuilder where = new StringBuilder();
        String[] args = new String[ids.length];
        makeSelection(where, args, ids);
        return CupboardFactory.cupboard().withDatabase(CasesSQLiteHelper.getRead())
                .query(GunType.class).withSelection(where.toString(), args).list();

    }

    /**
     * Appends to the given builder, so it must be passed empty; args must have ids.length slots.
     * For ids {3, 7} it builds "_id=? OR _id=?" with args {"3", "7"}.
     */
    private static void makeSelection(StringBuilder where, String[] args, long[] ids) {
        for (int i = 0; i < ids.length; i++) {
            where.append("_id").append("=?");
            if (i + 1 < ids.length) {
                where.append(" OR ");
            }
            args[i] = Long.toString(ids[i]);
        }
    }

    public static List<Inventory> getInventoriesForContracts() {
        List<Inventory> inventories = getRead().query(Inventory.class).list();
        List<Inventory> filteredInventories = new ArrayList<>();
        for (Inventory inventory : inventories) {
            // Depends on initContractExceptions having filled the exception array.
            if (!isException(inventory.getType())) {
                filteredInventories.add(inventory);
            }
        }
        return filteredInventories;
    }

    public static boolean isException(GunType gt) {
        long[] exceptions = getGunContractExceptions();
        // Linear scan over the array, so the cost grows with the number of exceptions.
        for (long e : exceptions) {
            if (e == gt.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null result from loadJson, meaning the read failed, yields an empty list; Gson needs the
     * TypeToken to build CaseView items rather than generic maps.
     */
    public static List<CaseView> getCases(int id) {
        String json = loadJson(id);
        if (json == null) {
            return new ArrayList<>();
        } else {
            Gson gson = new Gson();
            return gson.fromJson(json, new TypeToken<List<CaseView>>() {
            }.getType());
        }
    }

    public static List<GunTypeView> getGunTypes(int id) {
        String json = loadJson(id);
        if (json == null) {
            return new ArrayList<>();
        } else {
            Gson gson = new Gson();
            return gson.fromJson(json, new TypeToken<List<GunTypeView>>() {
            }.getType());
        }
    }

    /**
     * Reads the whole raw resource as UTF-8 in chunks of 1024 characters and returns the text, or
     * null when an IOException occurs; the finally block closes every stream whether or not the
     * read succeeded.
     */
    private static String loadJson(int resourceId) {
        Context ctx = CasesApp.getAppContext();


        String jString = null;

        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = ctx.getResources().openRawResource(resourceId);

            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, n);
            }


            jString = writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            try {
                writer.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return jString;
    }

}
