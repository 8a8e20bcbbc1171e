/*
 * Holds the room's chairman control state in one bean and turns it into JSON through toJson. The
 * int flags travel as numbers, not booleans, so callers set them to 1 or 0 rather than true or
 * false.
 */
package info.emm.weiyicloud.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * Chairman control status as exchanged in the room (chairmanControlStatus): the flags are 1 = on,
 * 0 = off; layout is "mainSub" or "bisection".
 */
public class ChairmanControlBody {
    private int isOpen;
    private int autoAudio;
    private int autoSpeaker;
    private int autoRaiseHand;
    private int globalSynchronize;
    private int manualSynchronize;
    private int autoRecord;
    private String chairmanUserId;
    private String layout;
    /**
     * Camera entries of the synchronised layout. Left null, Gson's default settings drop the key
     * from toJson's output instead of writing an empty array.
     */
    private List<UserVideosBean> userVideos;

    public int getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(int isOpen) {
        this.isOpen = isOpen;
    }

    public int getAutoAudio() {
        return autoAudio;
    }

    public void setAutoAudio(int autoAudio) {
        this.autoAudio = autoAudio;
    }

    public int getAutoSpeaker() {
        return autoSpeaker;
    }

    public void setAutoSpeaker(int autoSpeaker) {
        this.autoSpeaker = autoSpeaker;
    }

    public int getAutoRaiseHand() {
        return autoRaiseHand;
    }

    public void setAutoRaiseHand(int autoRaiseHand) {
        this.autoRaiseHand = autoRaiseHand;
    }

    public int getGlobalSynchronize() {
        return globalSynchronize;
    }

    public void setGlobalSynchronize(int globalSynchronize) {
        this.globalSynchronize = globalSynchronize;
    }

    public int getManualSynchronize() {
        return manualSynchronize;
    }

    public void setManualSynchronize(int manualSynchronize) {
        this.manualSynchronize = manualSynchronize;
    }

    public void setAutoRecord(int autoRecord) {
        this.autoRecord = autoRecord;
    }

    public String getChairmanUserId() {
        return chairmanUserId;
    }

    public void setChairmanUserId(String chairmanUserId) {
        this.chairmanUserId = chairmanUserId;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public List<UserVideosBean> getUserVideos() {
        return userVideos;
    }

    public void setUserVideos(List<UserVideosBean> userVideos) {
        this.userVideos = userVideos;
    }

    /**
     * Builds a fresh Gson on each call and writes every field under its Java name, so renaming a
     * field changes the key that other room members read. With Gson's defaults, null strings such
     * as layout are omitted, while unset int flags still appear as 0.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
