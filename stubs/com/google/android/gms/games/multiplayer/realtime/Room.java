// Stand-in for Google Play Games' real-time Room (Play services are not served by any registry):
// a room id, the creator's participant id and the participants.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room {
    private final String roomId;
    private final String creatorId;
    private final ArrayList<Participant> participants;

    public Room(String roomId, String creatorId, ArrayList<Participant> participants) {
        this.roomId = roomId;
        this.creatorId = creatorId;
        this.participants = participants == null
                ? new ArrayList<Participant>() : new ArrayList<Participant>(participants);
    }

    public String getRoomId() {
        return roomId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public ArrayList<Participant> getParticipants() {
        return participants;
    }

    /** Nobody is signed in, so no participant is known as a player here. */
    public String getParticipantId(String playerId) {
        return null;
    }
}
