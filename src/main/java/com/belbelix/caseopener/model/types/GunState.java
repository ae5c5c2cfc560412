/*
 * Five wear states ordered from best to worst, each with a title string and a factor falling from
 * 2 to 1.
 */
package com.belbelix.caseopener.model.types;

import com.belbelix.caseopener.R;

public enum  GunState {

    FACTORY_NEW(R.string.gun_state_factory_new, 2),
    MINIMAL_WEAR(R.string.gun_state_minimal_wear, 1.75f),
    FIELD_TESTED(R.string.gun_state_field_tested, 1.5f),
    WELL_WORN(R.string.gun_state_well_worn, 1.25f),
    BATTLE_SCARED(R.string.gun_state_battle_scarred, 1);

    public final int name;
    public final float factor;

    GunState(int name, float factor) {
        this.name = name;
        this.factor = factor;
    }

}
