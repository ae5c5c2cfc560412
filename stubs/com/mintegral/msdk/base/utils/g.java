// Stand-in for the Mintegral ad SDK's log helper (the SDK is not served by any registry): errors go to android.util.Log.
package com.mintegral.msdk.base.utils;

import android.util.Log;

public final class g {
    private g() {
    }

    public static void c(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
