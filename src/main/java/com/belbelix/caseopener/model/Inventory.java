/*
 * Owned inventory item whose weapon type is kept as JSON in sType, because Cupboard ignores the
 * type field. The constructor serializes the type; init and getType decode it lazily after a row
 * is loaded.
 */
package com.belbelix.caseopener.model;

import android.provider.BaseColumns;

import com.belbelix.caseopener.model.types.GunState;
import com.google.gson.Gson;

import java.io.Serializable;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

public class Inventory implements BaseColumns, Serializable {

    private static final Gson GSON = new Gson();

    @Column("_id")
    public Long id;
    @Ignore
    public GunType type;
    public String sType;
    public GunState state;
    public float price;
    public boolean isStatTrack;

    public Inventory() {
    }

    public Inventory(GunType type, GunState state, float price, boolean isStatTrack) {
        this.type = type;
        this.state = state;
        this.price = price;
        this.isStatTrack = isStatTrack;
        // sType is written only here, so later changes to type are not reflected in what is
        // stored.
        this.sType = new Gson().toJson(type);
    }

    /**
     * Fills the transient type from sType if it is not set yet; calling it more than once does
     * nothing extra.
     */
    public void init() {
        if (type == null)
            type = GSON.fromJson(sType, GunType.class);
    }

    public GunType getType() {
        if (type == null)
            type = GSON.fromJson(sType, GunType.class);
        return type;
    }

    @Override
    public String toString() {
        // state.name is a string resource id, so the state appears as a number in this text.
        return "[" +
                "" + id +
                "," + state.name +
                "," + price +
                "," + isStatTrack +
                ",(" + sType +
                ")]";
    }
}
