/*
 * A receiver for meeting signalling commands: chat message beans, role changes, publish state,
 * speaker requests, forced leave, file and whiteboard sync, AI speech flags, MDT sync, sharing,
 * interaction and video marking. Each method stands for one kind of incoming command. Many of them
 * carry the stream id they concern and, where a second user is involved, a target user id. Mark
 * coordinates arrive as strings.
 */
package info.emm.weiyicloud.listerner;

import info.emm.weiyicloud.model.MessageBean;
import info.emm.weiyicloud.model.PermissionBody;
import info.emm.weiyicloud.user.RemoteUser;

public interface MessageObserver {
    void onMessageBeanReceived(MessageBean messageBean);

    void changeMyRole(String role);

    /**
     * 推流信员状态改变
     */
    void publishVideo(boolean isPublishVideo,String userId, String streamId);

    /**
     * 申请发言
     */
    void applySpeaker(String msgFromId, RemoteUser user, PermissionBody body);

    /**
     * 强制离开
     */
    void forceLeave();

    /**
     * 其他文件同步
     */
    void onMessageReceived(String method, String nickName, String message);

    void pauseVideo(String streamId, boolean isLive);

    /**
     * 开启关闭ai智能语音助手标记
     */
    void aiAsr(String streamId, String url, String flag);

    /**
     * 同步mdt
     */
    void syncMdt(String streamId);
    /**
     * 同步mdt 识别结果
     */
    void mdtAsr(String streamId, String result);

    /**
     * 用户共享命令
     */
    void userShare(String streamId);
    /**
     * 结束所有共享命令
     */
    void endAllShare();

    /**
     * 同步连麦命令
     */
    void startInteract( String streamId, String toUserId);

    /**
     * 视频控制 开关命令
     */
    void syncInteract( String streamId, String toUserId, boolean flag);

    /**
     * 关闭所有音视频标注命令
     */
    void cancelAllVideoRemark(String streamId, String toUserId);

    /**
     * 清除音视频标注命令
     */
    void clearAllVideoMark(String streamId);

    /**
     * 视频标注命令
     */
    void videoMark(String streamId, String toUserId, String markId, String x, String y);

    /**
     * 刷新文件
     */
    void refreshFile(String fileId, String fileName);

    /**
     * One call carries the whole board and file description: board id, file id, whether to notify
     * everyone, board line count, name, type, path, title and domain.
     */
    void openFile(int boardId, String fileId, boolean noticeAll, int boardLinePv, String fileName, String fileType, String filePath, String openTitle, String domain);

    /**
     * Takes the board line count, the current board index and a download flag.
     */
    void openWhitePaid(int boardLines, int curboard, boolean downLoad);


    void removeAllRtmpMosic();
}
