// Stand-in for the Mintegral ad SDK's video download manager (the SDK is not served by any registry):
// nothing is downloaded, so b(boolean) has nothing to switch.
package com.mintegral.msdk.videocommon.download;

public final class c {
    private static final c INSTANCE = new c();

    private c() {
    }

    public static c getInstance() {
        return INSTANCE;
    }

    public void b(boolean flag) {
    }
}
