// Stand-in for the Mintegral ad SDK's controller (the SDK is not served by any registry): the app never
// initialises the SDK with a Context, so h() has none to give and returns null.
package com.mintegral.msdk.base.controller;

import android.content.Context;

public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private a_2() {
    }

    public static a_2 d() {
        return INSTANCE;
    }

    /** The SDK's Context: none was given. */
    public Context h() {
        return null;
    }
}
