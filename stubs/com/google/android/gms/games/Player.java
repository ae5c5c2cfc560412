// Stand-in for Google Play Games' Player (Play services are not served by any registry).
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
    String getName();

    String getDisplayName();

    Uri getIconImageUri();
}
