/*
 * Builds the chairman's outgoing control messages and sends them through the room session.
 * updateChairmanState creates the control body that sendUserVideos and sendFeedback need, and both
 * return silently before it runs. sendLayoutStatus in turn needs the feedback body that
 * sendFeedback stores. Bodies are serialized with Gson or their own toJson into JSONObject
 * instances, and raise-hand requests are tracked in a list guarded by the lock.
 */
package app.meeting;

import com.google.gson.Gson;

import info.emm.weiyicloud.model.CCFeedbackBody;
import info.emm.weiyicloud.model.ChairmanControlBody;
import info.emm.weiyicloud.model.ChairmanDataBean;
import info.emm.weiyicloud.model.ControlChairmanBody;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.sdk.interfaces.ChairmanFuctionCenterListenner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChairmanMessageSender {
    private static ChairmanMessageSender instance;
    private ChairmanControlBody controlBody;
    private ChairmanFuctionCenterListenner listener;
    /**
     * Guards only the raised-hand list and the listener calls made alongside it.
     */
    private Object lock;
    private List<String> raisedHands;
    private CCFeedbackBody feedbackBody;

    ChairmanMessageSender() {
        this.raisedHands = new ArrayList<>();
        this.lock = new Object();
    }

    static synchronized ChairmanMessageSender getInstance() {
        ChairmanMessageSender chairmanMessageSender;
        synchronized (ChairmanMessageSender.class) {
            if (instance == null) {
                instance = new ChairmanMessageSender();
            }
            chairmanMessageSender = instance;
        }
        return chairmanMessageSender;
    }

    void setListener(ChairmanFuctionCenterListenner chairmanFuctionCenterListenner) {
        this.listener = chairmanFuctionCenterListenner;
    }

    /**
     * Copies the flags from the data bean into a fresh body, marks it open and sets the chairman
     * to the session's own user. This replaces any earlier body, including its videos and layout.
     */
    void updateChairmanState(ChairmanDataBean chairmanDataBean) {
        ChairmanControlBody chairmanControlBody = new ChairmanControlBody();
        chairmanControlBody.setAutoAudio(chairmanDataBean.getAutoAudio());
        chairmanControlBody.setAutoSpeaker(chairmanDataBean.getAutoSpeaker());
        chairmanControlBody.setAutoRaiseHand(chairmanDataBean.getAutoRaiseHand());
        chairmanControlBody.setGlobalSynchronize(chairmanDataBean.getGlobalSynchronize());
        chairmanControlBody.setManualSynchronize(chairmanDataBean.getManualSynchronize());
        chairmanControlBody.setAutoRecord(chairmanDataBean.getAutoRecord());
        chairmanControlBody.setChairmanUserId(UserSession.getInstance().getUserId());
        chairmanControlBody.setIsOpen(1);
        this.controlBody = chairmanControlBody;
        if (this.listener != null) {
            this.listener.updaChairmanState(chairmanDataBean);
        }
    }

    public boolean isGlobalSynchronize() {
        return this.controlBody != null && this.controlBody.getGlobalSynchronize() == 1;
    }

    public boolean isManualSynchronize() {
        return this.controlBody != null && this.controlBody.getManualSynchronize() == 1;
    }

    boolean isAutoRaiseHand() {
        return this.controlBody != null && this.controlBody.getAutoRaiseHand() == 1;
    }

    void sendUserVideos(int i, List<UserVideosBean> list) {
        if (this.controlBody == null) {
            return;
        }
        this.controlBody.setUserVideos(list);
        // Layout code 0 maps to "mainSub" and any other value to "bisection".
        this.controlBody.setLayout(i == 0 ? "mainSub" : "bisection");
        try {
            // Sends the whole stored body, so the videos and layout set here carry into later
            // sends; JSON failures are only printed.
            RoomSession.getInstance().changeChairmanControl(new JSONObject(this.controlBody.toJson()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void sendLayoutStatus(int i) {
        if (this.feedbackBody == null) {
            return;
        }
        ControlChairmanBody controlChairmanBody = new ControlChairmanBody();
        controlChairmanBody.setControlName("getStatus");
        // Changes the stored feedback body in place, so later calls reuse the show flags from
        // sendFeedback with the new layout.
        this.feedbackBody.setCurrentLayout(i == 0 ? "mainSub" : "bisection");
        controlChairmanBody.setData(this.feedbackBody);
        try {
            RoomSession.getInstance().sendFeedback(new JSONObject(new Gson().toJson(controlChairmanBody)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void applyRaiseHand(String str) {
        synchronized (this.lock) {
            // Duplicate ids are ignored, so the listener hears of each raised hand once until it
            // is ignored.
            if (this.raisedHands.contains(str)) {
                return;
            }
            this.raisedHands.add(str);
            if (this.listener != null) {
                this.listener.applyRaiseHand(str);
            }
        }
    }

    void ignoreRaiseHand(String str) {
        synchronized (this.lock) {
            // Removing an unknown id does nothing, but the room cancel and the listener call still
            // happen.
            this.raisedHands.remove(str);
            RoomSession.getInstance().cancelRaiseHand(str);
            if (this.listener != null) {
                this.listener.ignoreRaiseHand(str);
            }
        }
    }

    void sendFeedback(boolean membersShow, boolean msgShow) {
        if (this.controlBody == null) {
            return;
        }
        ControlChairmanBody controlChairmanBody = new ControlChairmanBody();
        controlChairmanBody.setControlName("getStatus");
        CCFeedbackBody cCFeedbackBody = new CCFeedbackBody();
        cCFeedbackBody.setMembersShow(membersShow);
        cCFeedbackBody.setMsgShow(msgShow);
        // Reports the layout last set by sendUserVideos; updateChairmanState itself sets no
        // layout.
        cCFeedbackBody.setCurrentLayout(this.controlBody.getLayout());
        this.feedbackBody = cCFeedbackBody;
        controlChairmanBody.setData(cCFeedbackBody);
        try {
            RoomSession.getInstance().sendFeedback(new JSONObject(new Gson().toJson(controlChairmanBody)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void sendUserVideoList(List<UserVideosBean> list) {
        // A null list sends nothing; an element that fails to convert is skipped and the rest are
        // still sent.
        if (list == null) {
            return;
        }
        JSONArray videoArray = new JSONArray();
        Gson gson = new Gson();
        for (UserVideosBean userVideosBean : list) {
            try {
                videoArray.put(new JSONObject(gson.toJson(userVideosBean)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RoomSession.getInstance().syncUserVideo(videoArray);
    }
}
