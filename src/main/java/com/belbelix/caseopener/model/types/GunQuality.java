/*
 * Seven weapon quality tiers, each with a title string, a float factor, two color resources and an
 * optional asset image name. RED and YELLOW have no image. Two static methods map ranks and
 * qualities to each other for special cases.
 */
package com.belbelix.caseopener.model.types;

import com.belbelix.caseopener.R;

public enum GunQuality {
    WHITE(R.string.gun_quality_white, 5, R.color.gun_quality_white, R.color.gun_quality_white2, "white.jpg"),
    BLUE(R.string.gun_quality_blue, 5, R.color.gun_quality_blue, R.color.gun_quality_blue2, "blue.jpg"),
    DARK_BLUE(R.string.gun_quality_dark_blue, 4, R.color.gun_quality_dark_blue, R.color.gun_quality_dark_blue2, "dark_blue.jpg"),
    PURPLE(R.string.gun_quality_purple, 3, R.color.gun_quality_purple, R.color.gun_quality_purple2, "purple.jpg"),
    PINK(R.string.gun_quality_pink, 2.5f, R.color.gun_quality_pink, R.color.gun_quality_pink2, "pink.jpg"),
    RED(R.string.gun_quality_red, 2, R.color.gun_quality_red, R.color.gun_quality_red2, null),
    YELLOW(R.string.gun_quality_yellow, 1.5f, R.color.gun_quality_yellow, R.color.gun_quality_yellow2, null);

    public final int name;
    public final float factor;
    public final int color1;
    public final int color2;
    public final String icon;

    GunQuality(int name, float factor, int color1, int color2, String icon) {
        this.name = name;
        this.factor = factor;
        this.color1 = color1;
        this.color2 = color2;
        this.icon = icon;
    }

    /**
     * Returns the quality of the special case tied to five ranks; for example MG_I gives PINK. Any
     * other rank returns null, so callers must handle null.
     */
    public static GunQuality specialCaseForRank(Rank rank){
        switch (rank){
            case MG_I: return PINK;
            case SM_FC: return YELLOW;
            case GN_I: return PURPLE;
            case LEGENDARY_E: return RED;
            case SILVER_I: return DARK_BLUE;
        }
        return null;
    }

    /**
     * Inverse of specialCaseForRank; for example PINK gives MG_I. WHITE and BLUE have no mapped
     * rank and cause a RuntimeException.
     */
    public static Rank minRankForSpecialCase(GunQuality quality){
        switch (quality){
            case PINK: return Rank.MG_I;
            case YELLOW: return Rank.SM_FC;
            case PURPLE: return Rank.GN_I;
            case RED: return Rank.LEGENDARY_E;
            case DARK_BLUE: return Rank.SILVER_I;
        }
        throw new RuntimeException("Use only dark blue, purple, pink, red and yellow qualities!");
    }
}
