// Stand-in for Google Play Games services' entry point (Play services are not served by any registry):
// the player is never signed in and there is no game server. Screens of the Games app are asked for with
// plain Intents (nothing here answers them); achievements are refused while not connected and messages are not sent; creating, joining and
// leaving rooms reach no server: tests play the server's part by calling the app's own listeners, and can
// read the last RoomConfig the app asked for with RealTimeMultiplayer.getLastRoomConfig() and the invitation
// listener the app keeps registered with Invitations.getInvitationListener().
package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("games");
    /** Extra of the select-opponents screen's result: the chosen players' ids (ArrayList of String). */
    public static final String EXTRA_PLAYER_IDS = "com.google.android.gms.games.PLAYER_IDS";

    public static final PlayersApi Players = new PlayersApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final InvitationsApi Invitations = new InvitationsApi();
    public static final RealTimeMultiplayerApi RealTimeMultiplayer = new RealTimeMultiplayerApi();

    private Games() {
    }

    public static final class PlayersApi {
        private PlayersApi() {
        }

        /** Nobody is signed in: a player without name, display name or icon. */
        public Player getCurrentPlayer(GoogleApiClient client) {
            return new Player() {
                @Override
                public String getName() {
                    return null;
                }

                @Override
                public String getDisplayName() {
                    return null;
                }

                @Override
                public Uri getIconImageUri() {
                    return null;
                }
            };
        }

        public String getCurrentPlayerId(GoogleApiClient client) {
            return null;
        }
    }

    public static final class AchievementsApi {
        private AchievementsApi() {
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }

        /** As in Play services, a client that is not connected refuses the call. */
        public void increment(GoogleApiClient client, String achievementId, int numSteps) {
            checkConnected(client);
        }

        public void unlock(GoogleApiClient client, String achievementId) {
            checkConnected(client);
        }

        private static void checkConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }

    public static final class InvitationsApi {
        private InvitationsApi() {
        }

        private OnInvitationReceivedListener listener = null;

        /** No server sends invitations, so the listener is never called (tests call it directly). */
        public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
            this.listener = listener;
        }

        public void unregisterInvitationListener(GoogleApiClient client) {
            listener = null;
        }

        /** The listener that invitations would reach now (for tests). */
        public OnInvitationReceivedListener getInvitationListener() {
            return listener;
        }

        public Intent getInvitationInboxIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
        }
    }

    public static final class RealTimeMultiplayerApi {
        private RoomConfig lastRoomConfig = null;

        private RealTimeMultiplayerApi() {
        }

        /** Called with each reliable message the server confirms; never, here. */
        public interface ReliableMessageSentCallback {
            void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
        }

        public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
            return new Intent("com.google.android.gms.games.SELECT_OPPONENTS");
        }

        public void create(GoogleApiClient client, RoomConfig config) {
            // Only records the config; Play Games would create the room and answer through the
            // config's listeners.
            lastRoomConfig = config;
        }

        /**
         * Same as create: no room update reaches the app unless a test calls its listeners.
         */
        public void join(GoogleApiClient client, RoomConfig config) {
            lastRoomConfig = config;
        }

        /** The RoomConfig of the last create or join, or null. */
        public RoomConfig getLastRoomConfig() {
            return lastRoomConfig;
        }

        /**
         * Does nothing; Play Games would call the listener's onLeftRoom.
         */
        public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
        }

        public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
            return new Intent("com.google.android.gms.games.SHOW_WAITING_ROOM");
        }

        /** There is no game server: nothing is delivered, and -1 says the message was not sent. */
        public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback,
                                       byte[] messageData, String roomId, String recipientParticipantId) {
            return -1;
        }
    }
}
