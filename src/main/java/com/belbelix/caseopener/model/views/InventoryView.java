/*
 * Flattens an Inventory into a serializable form that keeps the gun type only as its numeric id,
 * and rebuilds Inventory objects from such views. toView copies each Inventory through the copying
 * constructor. fromViews gathers every id, loads the matching GunType objects in one DBHelper
 * call, and joins them back by id.
 */
package com.belbelix.caseopener.model.views;

import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InventoryView {
    public long gunType;
    public GunState state;
    public float price;
    public boolean isStatTrack;

    /**
     * This empty constructor is the one a field-filling parser such as Gson uses when it creates
     * views.
     */
    public InventoryView() {

    }

    public InventoryView(Inventory inventory) {
        this.state = inventory.state;
        this.price = inventory.price;
        this.isStatTrack = inventory.isStatTrack;
        this.gunType = inventory.getType().id;
    }

    public static List<InventoryView> toView(List<Inventory> inventories) {
        List<InventoryView> views = new ArrayList<>(inventories.size());
        for (Inventory inventory : inventories) {
            views.add(new InventoryView(inventory));
        }
        return views;
    }

    public static List<Inventory> fromViews(List<InventoryView> views) {
        List<Inventory> inventories = new ArrayList<>(views.size());
        long[] gunIds = new long[views.size()];
        for (int i = 0; i < views.size(); i++) {
            gunIds[i] = views.get(i).gunType;
        }

        // All ids go to a single lookup, duplicates included. Repeated ids in the result collapse
        // to one map entry.
        List<GunType> gunTypes = DBHelper.getGunTypesBy(gunIds);
        Map<Long, GunType> map = new HashMap<>();
        for (GunType type : gunTypes) {
            map.put(type.id, type);
        }

        for (InventoryView view : views) {
            // If the database returned no type for an id, map.get gives null, and the rebuilt
            // Inventory gets a null GunType.
            inventories.add(new Inventory(map.get(view.gunType), view.state, view.price, view.isStatTrack));
        }
        return inventories;
    }
}
