/*
 * Four price levels, from very low to high, each holding the string resource id for its title.
 */
package com.belbelix.caseopener.model.types;

import com.belbelix.caseopener.R;

public enum PriceLevel {
    VERY_LOW(R.string.jackpot_random_price_very_low),
    LOW(R.string.jackpot_random_price_low),
    NORMAL(R.string.jackpot_random_price_normal),
    HIGH(R.string.jackpot_random_price_high);

    public final int titleId;

    PriceLevel(int titleId) {
        this.titleId = titleId;
    }
}
