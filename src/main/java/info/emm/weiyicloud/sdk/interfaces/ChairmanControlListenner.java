/*
 * Callbacks a chairman's control actions drive: syncing the shown video layout, raise-hand state,
 * and the end of global sync.
 */
package info.emm.weiyicloud.sdk.interfaces;

import info.emm.weiyicloud.model.UserVideosBean;

import java.util.List;

/**
 * 主持人控制事件监听
 * 
 */
public interface ChairmanControlListenner {
	
	void synVideoSurface(List<UserVideosBean> userVideosList, String sourceId);

	void cancelRaiseHand();

	void synRaiseHand(boolean onHand);
	
	default void onGlobalSynchronizeClosed() {}
}
