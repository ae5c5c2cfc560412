/*
 * Implements the RoomStatusUpdateListener callbacks as methods that do nothing except optionally
 * log the event name, so subclasses override only the events they need. Logging is off unless the
 * boolean constructor receives true. Without a setter, the flag cannot change after construction.
 */
package com.belbelix.caseopener.utils;

import android.util.Log;

import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;

import java.util.List;

@SuppressWarnings("unused")
public abstract class BaseRoomStatusUpdateListener implements RoomStatusUpdateListener {
    /**
     * Defaults to false, so an instance built with the no-argument constructor stays silent.
     */
    private boolean isLogEnabled = false;
    /**
     * One public tag per instance, used by every log line, and all lines go through Log.i.
     */
    public final String TAG = "TAG_RoomStatusListener";

    public BaseRoomStatusUpdateListener() {
    }

    public BaseRoomStatusUpdateListener(boolean isLogEnabled) {
        this.isLogEnabled = isLogEnabled;
    }

    @Override
    public void onRoomConnecting(Room room) {
        // The room and list arguments are never read in these callbacks.
        if (isLogEnabled) Log.i(TAG, "onRoomConnecting");
    }

    @Override
    public void onRoomAutoMatching(Room room) {
        if (isLogEnabled) Log.i(TAG, "onRoomAutoMatching");
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> list) {
        if (isLogEnabled) Log.i(TAG, "onPeerInvitedToRoom");
    }

    @Override
    public void onPeerDeclined(Room room, List<String> list) {
        if (isLogEnabled) Log.i(TAG, "onPeerDeclined");
    }

    @Override
    public void onPeerJoined(Room room, List<String> list) {
        if (isLogEnabled) Log.i(TAG, "onPeerJoined");
    }

    @Override
    public void onPeerLeft(Room room, List<String> list) {
        if (isLogEnabled) Log.i(TAG, "onPeerLeft");
    }

    @Override
    public void onConnectedToRoom(Room room) {
        if (isLogEnabled) Log.i(TAG, "onConnectedToRoom");
    }

    @Override
    public void onDisconnectedFromRoom(Room room) {
        if (isLogEnabled) Log.i(TAG, "onDisconnectedFromRoom");
    }

    @Override
    public void onPeersConnected(Room room, List<String> list) {
        if (isLogEnabled) Log.i(TAG, "onPeersConnected");
    }

    @Override
    public void onPeersDisconnected(Room room, List<String> list) {
        if (isLogEnabled) Log.i(TAG, "onPeersDisconnected");
    }

    @Override
    public void onP2PConnected(String s) {
        // Of all the callbacks, only this one appends its string argument to the log line.
        // onP2PDisconnected logs the event name alone.
        if (isLogEnabled) Log.i(TAG, "onP2PConnected " + s);
    }

    @Override
    public void onP2PDisconnected(String s) {
        if (isLogEnabled) Log.i(TAG, "onP2PDisconnected");
    }
}
