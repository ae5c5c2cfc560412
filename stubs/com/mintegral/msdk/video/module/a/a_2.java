// Stand-in for the Mintegral ad SDK's video event listener (the SDK is not served by any registry).
package com.mintegral.msdk.video.module.a;

public interface a_2 {
    void a(int event, Object object);
}
