package config;

/**
 * Process-wide audio setting: whether the extra audio processing is on. MeetingManager.init turns
 * it off.
 */
public class AudioConfig {
    private static AudioConfig instance;
    /**
     * On until setEnabled(false) is called.
     */
    private boolean enabled = true;

    /**
     * Created on first call; synchronized so all threads share one instance.
     */
    public static synchronized AudioConfig getInstance() {
        if (instance == null) {
            instance = new AudioConfig();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
