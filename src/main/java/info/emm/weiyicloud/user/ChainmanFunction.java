package info.emm.weiyicloud.user;

/**
 * <pre>
 *     desc   : 主持人定义的额外函数
 * </pre>
 */
public interface ChainmanFunction extends SpeakerFunction {
    /**
     * 踢出会议
     */
    public void forleave(String userId);
}
