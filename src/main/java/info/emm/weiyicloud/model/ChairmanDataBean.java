/*
 * Nothing in the class assigns the six fields, so every getter returns 0 (off) unless the fields
 * are filled from outside, as a JSON parser does.
 */
package info.emm.weiyicloud.model;

/**
 * The chairman's control settings (1 = on, 0 = off), as sent to updateMeetingChairmanVersion.
 */
public class ChairmanDataBean {
    private int autoAudio;
    private int autoSpeaker;
    private int autoRaiseHand;
    private int globalSynchronize;
    private int manualSynchronize;
    private int autoRecord;

    public int getAutoAudio() {
        return autoAudio;
    }

    public int getAutoSpeaker() {
        return autoSpeaker;
    }

    public int getAutoRaiseHand() {
        return autoRaiseHand;
    }

    public int getGlobalSynchronize() {
        return globalSynchronize;
    }

    public int getManualSynchronize() {
        return manualSynchronize;
    }

    public int getAutoRecord() {
        return autoRecord;
    }
}
