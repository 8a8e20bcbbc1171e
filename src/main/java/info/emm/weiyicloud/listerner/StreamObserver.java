/*
 * Lifecycle callbacks for remote media: subscription succeeded, stream added, a video object
 * prepared before joining, stream removed, and a video attached to its WySurface. Audio and screen
 * events pass the RemoteUser. Video events also pass a stream id or a WyStreamBean.
 */
package info.emm.weiyicloud.listerner;

import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.widget.WySurface;

public interface StreamObserver {
// 订阅成功
    void onScreenSubscribeSuccuess(RemoteUser user);
    void onAudioSubscribeSuccuess(RemoteUser user);
    // 流添加成功
    void onAudioStreamAdded(RemoteUser user);
    void onVideoStreamAdded(RemoteUser user, String streamId);
    void onScreenStreamAdded(RemoteUser user);
    // 初始化之前，先添加要播放的video对象
    void onVideoStreamBeforeJoined(RemoteUser user, String streamId);
    // 流删除成功
    void onAudioStreamRemoved(RemoteUser user);
    void onVideoStreamRemoved(WyStreamBean wyStreamBean);
    void onScreenStreamRemoved(RemoteUser user);


    void onVideoAttachSuccuess(WySurface surface, WyStreamBean wyStreamBean);
}
