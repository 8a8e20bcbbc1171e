package app.gesture;

import info.emm.weiyicloud.user.WyUser;

/** 用户操作事件回调接口 */
public interface SurfaceMenuListener {
    /**
     * 用户触发某个操作
     * @param user   相关用户
     * @param action 操作标识
     */
    void onClose(WyUser user, String action);

}
