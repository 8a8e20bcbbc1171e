package app.gesture;

/**
 * 通道事件回调接口。
 */
public interface ChannelListener {

    /**
     * Returns the text to show for the given channel id.
     */
    String resolveText(String channelId);

    void onPairResult(String channelId, String clientId);

    void onDismiss();
}
