/*
 * Subclass of MeetingActivity that adds no members and keeps all inherited behavior.
 */
package info.emm.weiyicloud.vismed;

import app.meeting2.MeetingActivity;

public class VISMeeting extends MeetingActivity {
}
