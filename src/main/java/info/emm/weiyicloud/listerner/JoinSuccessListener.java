package info.emm.weiyicloud.listerner;

/**
 * Told when joining the room has finished: onSuccess after the room state was restored, onFail
 * with the error message otherwise.
 */
public interface JoinSuccessListener {
    void onSuccess();

    /**
     * Receives the error message text.
     */
    void onFail(String error);
}
