/*
 * Receives chairman-side controls: toggles for sync, auto speaker, audio, recording and raise
 * hand, message and member display, per-user video, audio and speaker changes, layout type,
 * feedback and main video and audio.
 */
package info.emm.weiyicloud.listerner;

public interface ControlChairmanObserver {
    void changeGlobalSync();

    void changeManuallySync();

    void userVideoSync();


    void changeAutoSpeaker();

    void changeAutoAudio();

    void changeAutoRecord();

    void changMessageShow();

    void changMembersShow();


    void changeUserVideo(String userId, String streamId);

    void changeUserAudio(String userId);

    void changeUserSpeaker(String userId);

    void changeAutoRaiseHand();

    void changeLayoutType(String type);

    void sendFeedBack();

    void changeMainVideoAndAudio(String userId, String streamId, boolean enable);//全程视频音频同步
}
