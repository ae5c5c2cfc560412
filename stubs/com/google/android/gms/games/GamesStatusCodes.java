// Stand-in for Google Play Games' status codes (Play services are not served by any registry).
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;

    private GamesStatusCodes() {
    }
}
