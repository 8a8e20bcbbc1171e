/* Stand-in for the RTC conference SDK's join result: the room's status, participants and streams. */
package conference;

import java.util.List;

import rtc.RemoteStream;

public class JoinResult {
    private final String roomStatus;
    private final List<RemoteParticipant> participants;
    private final List<RemoteStream> streams;

    public JoinResult(String roomStatus, List<RemoteParticipant> participants, List<RemoteStream> streams) {
        this.roomStatus = roomStatus;
        this.participants = participants;
        this.streams = streams;
    }

    /** JSON array text of {name, body} entries (meetingStatus, chairmanControlStatus, signals). */
    public String getRoomStatus() {
        return roomStatus;
    }

    /** Everyone in the room, the joining client included. */
    public List<RemoteParticipant> getParticipants() {
        return participants;
    }

    public List<RemoteStream> getStreams() {
        return streams;
    }
}
