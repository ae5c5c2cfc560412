// Stand-in for Google Play Games' RoomConfig (Play services are not served by any registry):
// what the app asks for when it creates or joins a room; the getters let a test see it.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

/**
 * Holds what a room creation or join asks for: the listeners, the invitation id and the invited
 * players, gathered on Builder and copied into the config by build(). Unlike Play Games, the
 * auto-match criteria Bundle passed to the builder is not kept anywhere.
 */
public final class RoomConfig {
    /** Key of the exclusive bit mask in an auto-match criteria Bundle. */
    public static final String EXTRA_EXCLUSIVE_BIT_MASK = "com.google.android.gms.games.EXCLUSIVE_BIT_MASK";

    private final RoomUpdateListener roomUpdateListener;
    private final RealTimeMessageReceivedListener messageReceivedListener;
    private final RoomStatusUpdateListener roomStatusUpdateListener;
    private final String invitationId;
    private final ArrayList<String> invitedPlayerIds;

    private RoomConfig(Builder builder) {
        this.roomUpdateListener = builder.roomUpdateListener;
        this.messageReceivedListener = builder.messageReceivedListener;
        this.roomStatusUpdateListener = builder.roomStatusUpdateListener;
        this.invitationId = builder.invitationId;
        this.invitedPlayerIds = new ArrayList<String>(builder.invitedPlayerIds);
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers,
                                                 long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
        criteria.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
        criteria.putLong(EXTRA_EXCLUSIVE_BIT_MASK, exclusiveBitMask);
        return criteria;
    }

    public RoomUpdateListener getRoomUpdateListener() {
        return roomUpdateListener;
    }

    public RealTimeMessageReceivedListener getMessageReceivedListener() {
        return messageReceivedListener;
    }

    public RoomStatusUpdateListener getRoomStatusUpdateListener() {
        return roomStatusUpdateListener;
    }

    /** The invitation accepted by joining, or null when creating a room. */
    public String getInvitationId() {
        return invitationId;
    }

    public ArrayList<String> getInvitedPlayerIds() {
        // This returns a fresh ArrayList copy each call, whereas Play Games' RoomConfig gives the
        // invited ids as a String array.
        return new ArrayList<String>(invitedPlayerIds);
    }

    public static final class Builder {
        private final RoomUpdateListener roomUpdateListener;
        private RealTimeMessageReceivedListener messageReceivedListener;
        private RoomStatusUpdateListener roomStatusUpdateListener;
        private String invitationId;
        private final ArrayList<String> invitedPlayerIds = new ArrayList<String>();

        private Builder(RoomUpdateListener listener) {
            this.roomUpdateListener = listener;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            this.messageReceivedListener = listener;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            this.roomStatusUpdateListener = listener;
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            this.invitationId = invitationId;
            return this;
        }

        /** Adds the players to invite; a null list adds nobody. */
        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            if (playerIds != null) {
                invitedPlayerIds.addAll(playerIds);
            }
            return this;
        }

        /** No server matches players here. */
        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
