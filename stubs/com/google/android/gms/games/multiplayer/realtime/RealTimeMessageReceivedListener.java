// Stand-in for Google Play Games' real-time message listener (Play services are not served by any registry).
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
