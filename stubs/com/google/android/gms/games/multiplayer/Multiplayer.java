// Stand-in for Google Play Games' Multiplayer constants (Play services are not served by any registry):
// names of the extras in the results of the invitation inbox and select-opponents screens.
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {
    /** The Invitation (Parcelable) in the invitation inbox's result and in the connection hint, under Play Games' own key. */
    public static final String EXTRA_INVITATION = "invitation";
    /** The least and most auto-matched players (int) in the select-opponents screen's result. */
    public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "com.google.android.gms.games.MIN_AUTOMATCH_PLAYERS";
    public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "com.google.android.gms.games.MAX_AUTOMATCH_PLAYERS";

    private Multiplayer() {
    }
}
