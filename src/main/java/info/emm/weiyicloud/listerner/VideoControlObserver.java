/*
 * Receives remote video control: forwarded control data as JSON, plus cancel and toggle requests
 * that each name a sender id and a stream id.
 */
package info.emm.weiyicloud.listerner;

import org.json.JSONObject;

public interface VideoControlObserver {

    /**
     * 推流端收到转发的遥控数据显示到界面的message中
     */
    void remoteVideoControl(JSONObject jsonObject);


    void cancelControl(String msgFromId, String streamId);

    void videoControl(String msgFromId, String streamId, boolean flag);
}
