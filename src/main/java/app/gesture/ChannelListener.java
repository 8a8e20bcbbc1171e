package app.gesture;

/**
 * 通道事件回调接口。
 */
public interface ChannelListener {

    /**
     * Returns the setting saved under the given key.
     */
    String getSetting(String key);

    void saveSetting(String key, String value);

    void onExitRemark();
}
