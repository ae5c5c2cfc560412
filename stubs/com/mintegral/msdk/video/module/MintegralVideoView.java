// Stand-in for the Mintegral ad SDK's video view (the SDK is not served by any registry): only its
// progress report, a_2, which NotifyListener reads.
package com.mintegral.msdk.video.module;

public final class MintegralVideoView {
    private MintegralVideoView() {
    }

    /** How far a video has played: a = seconds played, b = video length in seconds. */
    public static class a_2 {
        public int a;
        public int b;

        public a_2(int playedSeconds, int videoLength) {
            this.a = playedSeconds;
            this.b = videoLength;
        }
    }
}
