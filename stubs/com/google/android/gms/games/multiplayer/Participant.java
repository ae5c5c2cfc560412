// Stand-in for Google Play Games' room Participant (Play services are not served by any registry):
// a participant id and the participant's status in the room.
package com.google.android.gms.games.multiplayer;

public class Participant {
    public static final int STATUS_JOINED = 2;

    private final String participantId;
    private final int status;

    public Participant(String participantId, int status) {
        this.participantId = participantId;
        this.status = status;
    }

    public String getParticipantId() {
        return participantId;
    }

    public int getStatus() {
        return status;
    }
}
