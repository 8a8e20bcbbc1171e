package info.emm.weiyicloud.vismed;

import info.emm.weiyicloud.listerner.LoadHtmlListener;
import info.emm.weiyicloud.model.WyMeetingResponse;

/**
 * Joins the meeting room once the whiteboard page has loaded, on the media server the meeting
 * check returned.
 */
class WhiteboardLoadListener implements LoadHtmlListener {
    final VisMedActivity activity;
    final WyMeetingResponse response;

    WhiteboardLoadListener(VisMedActivity activity, WyMeetingResponse response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void loadCompleted() {
        // The response is held from construction, so the server used is the one known when loading
        // began.
        activity.joinMeeting(response.getMediaServer());
    }

    @Override
    public void openFile(String currentFileId) {
        // This screen keeps no file list whose position would follow the page.
    }
}
