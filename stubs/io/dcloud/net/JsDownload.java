// Stand-in for the uni-app runtime's download queue, not served: see the class comment.
package io.dcloud.net;

/**
 * Stand-in for the uni-app runtime's queued download: VisPlugin.reflect rewrites its target file
 * name and folder by reflection.
 */
public class JsDownload {
    private String mFileName;
    private String mParentPath;
}
