/*
 * Eighteen ranks in ascending order, each with a title, an icon file name and the minimum rank
 * points needed to reach it. calcRank maps points to a rank, and getJackpotTime gives a wait in
 * milliseconds that gets shorter at higher ranks.
 */
package com.belbelix.caseopener.model.types;

import com.belbelix.caseopener.R;

public enum Rank {
    SILVER_I(R.string.rank_silver_1, "1.png", 0),
    SILVER_II(R.string.rank_silver_2, "2.png", 15),
    SILVER_III(R.string.rank_silver_3, "3.png", 40),
    SILVER_IV(R.string.rank_silver_4, "4.png", 100),
    SILVER_E(R.string.rank_silver_elite, "5.png", 160),
    SILVER_EM(R.string.rank_silver_elite_master, "6.png", 220),
    GN_I(R.string.rank_gold_nova_1, "7.png", 290),
    GN_II(R.string.rank_gold_nova_2, "8.png", 360),
    GN_III(R.string.rank_gold_nova_3, "9.png", 430),
    GN_IV(R.string.rank_gold_nova_4, "10.png", 500),
    MG_I(R.string.rank_master_guardian_1, "11.png", 600),
    MG_II(R.string.rank_master_guardian_2, "12.png", 700),
    MG_E(R.string.rank_master_guardian_elite, "13.png", 850),
    MG_D(R.string.rank_master_distinguished_master_guardian, "14.png", 1000),
    LEGENDARY_E(R.string.rank_legendary_eagle, "15.png", 1300),
    LEGENDARY_EM(R.string.rank_legendary_eagle_master, "16.png", 1600),
    SM_FC(R.string.rank_supreme_master_first_class, "17.png", 2500),
    GLOBAL_ELITE(R.string.rank_the_global_elite, "18.png", 5000);

    public static final String ASSET_ICONS_PATH = "ranks/";

    public final int titleId;
    public final String iconName;
    /**
     * Lower bound of rank points for this rank; the constants must stay in ascending rangeUp order
     * for calcRank to work.
     */
    public final int rangeUp;

    Rank(int titleId, String iconName, int rangeUp) {
        this.titleId = titleId;
        this.iconName = iconName;
        this.rangeUp = rangeUp;
    }

    /**
     * Scans from the highest rank down and returns the first one whose rangeUp is no more than the
     * points. For example, 450 passes GN_IV (500) and returns GN_III (430). Negative points fall
     * through to SILVER_I.
     */
    public static Rank calcRank(int rankPoints) {
        for (int i = Rank.values().length - 1; i >= 0; i--)
            if (rankPoints >= Rank.values()[i].rangeUp)
                return Rank.values()[i];
        return SILVER_I;
    }

    /**
     * Values are in milliseconds; for example, 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes
     * for all Silver ranks.
     */
    public int getJackpotTime() {
        switch (this) {
            case SILVER_I:
            case SILVER_II:
            case SILVER_III:
            case SILVER_IV:
            case SILVER_E:
            case SILVER_EM:
                return 30 * 60 * 1000;
            case GN_I:
            case GN_II:
            case GN_III:
            case GN_IV:
                return 20 * 60 * 1000;
            case MG_I:
            case MG_II:
            case MG_E:
            case MG_D:
                return 10 * 60 * 1000;
            case LEGENDARY_E:
            case LEGENDARY_EM:
            case SM_FC:
            case GLOBAL_ELITE:
                return 5 * 60 * 1000;
        }
        // Every constant is handled above, so this one-hour value is reached only if a constant is
        // added without being handled; Java needs this return because the switch has no default.
        return 60 * 60 * 1000;
    }


}
