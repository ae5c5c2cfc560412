// Stand-in for Google Play Games' room Participant (Play services are not served by any registry):
// a participant id, the player behind it (if known) and the participant's status in the room.
package com.google.android.gms.games.multiplayer;

public class Participant {
    public static final int STATUS_JOINED = 2;

    private final String participantId;
    private final String playerId;
    private final int status;

    public Participant(String participantId, int status) {
        this(participantId, null, status);
    }

    public Participant(String participantId, String playerId, int status) {
        this.participantId = participantId;
        this.playerId = playerId;
        this.status = status;
    }

    public String getParticipantId() {
        return participantId;
    }

    /** The id of the player this participant is, or null when not known. */
    public String getPlayerId() {
        return playerId;
    }

    public int getStatus() {
        return status;
    }
}
