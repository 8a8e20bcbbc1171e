package info.emm.weiyicloud.user;

/**
 * <pre>
 *     desc   : 视频状态接口
 * </pre>
 */
public interface VideoStates {
    /**
     * 根据状态参数判定是否一致
     * @param state 业务自定义状态参数
     */
    boolean checkVideo(int state);

    /**
     * 视频状态更新
     * @param state 业务自定义状态参数
     */
    void onVideoState(int state);
}
