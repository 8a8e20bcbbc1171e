package info.emm.weiyicloud.user;

/**
 * <pre>
 *     desc   : 音频状态接口
 * </pre>
 */
public interface AudioStates {
    /**
     * 根据状态参数判定是否一致
     * @param state 业务自定义状态参数
     */
    boolean checkAudio(int state);

    /**
     * 音频状态更新
     * @param state 业务自定义状态参数
     */
    void onAudioState(int state);
}
