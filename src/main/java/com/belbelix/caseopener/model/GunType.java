/*
 * Describes one kind of gun: a database id mapped to the BaseColumns _id column through Cupboard's
 * @Column, plus name, image, quality and price. It is Serializable and is built either field by
 * field or from a GunTypeView with the same fields.
 */
package com.belbelix.caseopener.model;

import android.provider.BaseColumns;

import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.views.GunTypeView;

import java.io.Serializable;

import nl.qbusict.cupboard.annotation.Column;

public class GunType implements BaseColumns, Serializable {
    @Column("_id")
    public Long id;
    public String name;
    public String image;
    public GunQuality quality;
    public float price;

    public GunType() {
    }

    public GunType(Long id, String name, String image, GunQuality quality, float price) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.quality = quality;
        this.price = price;
    }

    public GunType(GunTypeView view) {
        this(view.id, view.name, view.image, view.quality, view.price);
    }
}
