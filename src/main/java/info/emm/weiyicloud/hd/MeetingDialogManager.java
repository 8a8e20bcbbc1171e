package info.emm.weiyicloud.hd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State the HD meeting's panels share beyond the video wall: the layout the chairman synced and the
 * file the whiteboard page opened last.
 */
class MeetingDialogManager {

    /**
     * Created lazily and dropped by release() in onDestroy; a later getInstance() starts over with
     * no file id.
     */
    private static MeetingDialogManager instance;

    private String currentFileId;

    static synchronized MeetingDialogManager getInstance() {
        if (instance == null) {
            instance = new MeetingDialogManager();
        }
        return instance;
    }

    /**
     * The chairman's layout: "bisection" is the equal grid (mode 1), "mainSub" the main tile with
     * thumbnails (mode 0). A sync without a layout keeps the current one.
     */
    void onLayoutModeChanged(String layout) {
        if (layout != null) {
            // Any non-null value other than "bisection", including "mainSub", gives mode 0.
            SurfaceLayoutManager.getInstance().setLayoutMode("bisection".equals(layout) ? 1 : 0);
        }
    }

    /**
     * Receives the whiteboard page's openFile signal, a JSON text whose body names the file.
     */
    void updateFileIndex(String signal) {
        try {
            currentFileId = new JSONObject(signal).getJSONObject("body").getString("fileid");
        } catch (JSONException e) {
            // Malformed JSON, or a missing body or fileid, leaves no current file, so refreshFile
            // matches nothing.
            currentFileId = null;
        }
    }

    String getCurrentFileId() {
        return currentFileId;
    }

    static synchronized void release() {
        instance = null;
    }
}
