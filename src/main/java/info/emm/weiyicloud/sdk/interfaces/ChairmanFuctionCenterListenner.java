/*
 * Callbacks for the chairman's function center: refreshed chairman data, plus accepting or
 * ignoring a user's raised hand.
 */
package info.emm.weiyicloud.sdk.interfaces;

import info.emm.weiyicloud.model.ChairmanDataBean;

/**
 * 主持人功能中心
 *
 */
public interface ChairmanFuctionCenterListenner {
    void updaChairmanState(ChairmanDataBean chDataBean);//更新数据

    void applyRaiseHand(String userId);

    void ignoreRaiseHand(String userId);
}
