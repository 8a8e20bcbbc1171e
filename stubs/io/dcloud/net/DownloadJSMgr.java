// Stand-in for the uni-app runtime's download queue, not served: see the class comment.
package io.dcloud.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the uni-app runtime's download manager: one manager holding, per app, a task list
 * of queued JsDownloads. VisPlugin.reflect reaches these fields by reflection.
 */
public class DownloadJSMgr {
    private static DownloadJSMgr mDownloadJSMgr = new DownloadJSMgr();
    public Map mAppsDownloadTasks = new HashMap();

    /** One app's queue; the values of mAppsDownloadTasks. */
    public static class AppDownloadTasks {
        private ArrayList<JsDownload> mList = new ArrayList<>();
    }
}
