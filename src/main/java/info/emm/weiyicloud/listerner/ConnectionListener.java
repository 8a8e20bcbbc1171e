/*
 * Reports connection and publish failures, and looks up the WySurface for a stream id.
 */
package info.emm.weiyicloud.listerner;

import info.emm.weiyicloud.widget.WySurface;

public interface ConnectionListener {
    void showConnectionError(String reason);

    WySurface getSurface(String streamId);

    void publishVideoFailed(String streamId, String reason);
}
