/*
 * Keeps the latest chairman control body under a lock and answers permission questions from it.
 * Audio and speaker queries read the body's flags, while the open, raise-hand and synchronize
 * checks are false when there is no body. updateState replaces the body and compares the old and
 * new synchronize flags. It then tells the listener to redraw video surfaces or to handle
 * synchronize being turned off, and it reports the current raise-hand state. Until a body arrives,
 * audio and speaker are allowed because control counts as closed.
 */
package app.meeting;

import android.util.Log;

import info.emm.weiyicloud.model.ChairmanControlBody;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;

import java.util.Collections;
import java.util.List;

/**
 * 主持人功能：界面同步，主持人权限管理等功能管理
 */
class ChairmanControlCenter {
    private static ChairmanControlCenter instance;
    private ChairmanControlListenner listener;
    private boolean autoAudio;
    private boolean autoSpeaker;
    private ChairmanControlBody controlBody;
    private short lastMode;
    private short lastLayoutMode;
    private final Object lock;

    ChairmanControlCenter() {
        this.autoAudio = true;
        this.autoSpeaker = true;
        this.lastMode = 0;
        this.lastLayoutMode = 0;
        this.lock = new Object();
    }

    static synchronized ChairmanControlCenter getInstance() {
        ChairmanControlCenter chairmanControlCenter;
        synchronized (ChairmanControlCenter.class) {
            if (instance == null) {
                instance = new ChairmanControlCenter();
            }
            chairmanControlCenter = instance;
        }
        return chairmanControlCenter;
    }

    void setListener(ChairmanControlListenner chairmanControlListenner) {
        this.listener = chairmanControlListenner;
    }

    /**
     * Updates the local flag and, when a body is set, the body too, since reads prefer the body's
     * value.
     */
    void setAutoAudio(boolean enabled) {
        synchronized (this.lock) {
            this.autoAudio = enabled;
            if (this.controlBody != null) {
                this.controlBody.setAutoAudio(enabled ? 1 : 0);
            }
        }
    }

    boolean canUseAudio() {
        // Audio is allowed when control is not open, and otherwise only if auto-audio is 1; for
        // example, open 1 with auto-audio 0 forbids it.
        return !isOpen() || isAutoAudioEnabled();
    }

    void setAutoSpeaker(boolean enabled) {
        synchronized (this.lock) {
            this.autoSpeaker = enabled;
            if (this.controlBody != null) {
                this.controlBody.setAutoSpeaker(enabled ? 1 : 0);
            }
        }
    }

    boolean canUseSpeaker() {
        return !isOpen() || isAutoSpeakerEnabled();
    }

    boolean shouldRaiseHand() {
        // True only with an open body whose auto-raise-hand is 1, and only while the session user
        // is not hidden.
        return isOpen() && isAutoRaiseHand() && !UserSession.getInstance().isHideUser();
    }

    void cancelRaiseHand() {
        // The listener is called while the lock is held.
        synchronized (this.lock) {
            if (this.listener != null) {
                this.listener.cancelRaiseHand();
            }
        }
    }

    String getChairmanUserId() {
        if (this.controlBody == null) {
            return null;
        }
        return this.controlBody.getChairmanUserId();
    }

    boolean hasControlBody() {
        synchronized (this.lock) {
            return this.controlBody != null;
        }
    }

    private boolean isAutoAudioEnabled() {
        boolean z;
        synchronized (this.lock) {
            // A body flag counts as on only when it equals 1; any other value reads as off.
            z = this.controlBody != null ? this.controlBody.getAutoAudio() == 1 : this.autoAudio;
        }
        return z;
    }

    private boolean isAutoSpeakerEnabled() {
        boolean z;
        synchronized (this.lock) {
            z = this.controlBody != null ? this.controlBody.getAutoSpeaker() == 1 : this.autoSpeaker;
        }
        return z;
    }

    private boolean isAutoRaiseHand() {
        boolean z;
        synchronized (this.lock) {
            z = this.controlBody != null && this.controlBody.getAutoRaiseHand() == 1;
        }
        return z;
    }

    private boolean isOpen() {
        boolean z;
        synchronized (this.lock) {
            z = this.controlBody != null && this.controlBody.getIsOpen() == 1;
        }
        return z;
    }

    boolean isGlobalSynchronize() {
        boolean z;
        synchronized (this.lock) {
            z = this.controlBody != null && this.controlBody.getGlobalSynchronize() == 1;
        }
        return z;
    }

    boolean isManualSynchronize() {
        boolean z;
        synchronized (this.lock) {
            z = this.controlBody != null && this.controlBody.getManualSynchronize() == 1;
        }
        return z;
    }

    void updateState(ChairmanControlBody chairmanControlBody) {
        synchronized (this.lock) {
            // The previous synchronize flags are read before the body is replaced, so the update
            // can tell which modes were just switched on or off.
            boolean prevManual = this.controlBody != null && this.controlBody.getManualSynchronize() == 1;
            boolean prevGlobal = this.controlBody != null && this.controlBody.getGlobalSynchronize() == 1;
            boolean prevSync = prevManual || prevGlobal;
            this.controlBody = chairmanControlBody;
            if (this.controlBody != null) {
                // The local flags copy the new body's values and keep them if a later update
                // passes null.
                this.autoAudio = this.controlBody.getAutoAudio() == 1;
                this.autoSpeaker = this.controlBody.getAutoSpeaker() == 1;
            }
            // These helpers take the same lock again, which Java allows for the thread already
            // holding it.
            boolean sync = isGlobalSynchronize() || isManualSynchronize();
            boolean global = isGlobalSynchronize();
            boolean manual = isManualSynchronize();
            // a mode that was switched on by this update
            boolean globalJust = global && !prevGlobal;
            boolean manualJust = manual && !prevManual;
            // A null body or null list becomes an empty list, so the logging and checks below need
            // no null tests.
            List<UserVideosBean> userVideos = this.controlBody != null ? this.controlBody.getUserVideos() : null;
            if (userVideos == null) {
                userVideos = Collections.emptyList();
            }
            String layout = this.controlBody != null ? this.controlBody.getLayout() : null;
            Log.i("MuSyncShare", "ChairmanControlCenter.updateState sync=" + sync
                    + " prevSync=" + prevSync
                    + " global=" + global
                    + " prevGlobal=" + prevGlobal
                    + " manual=" + manual
                    + " prevManual=" + prevManual
                    + " layout=" + layout
                    + " videoCount=" + userVideos.size()
                    + " listennerNull=" + (this.listener == null));
            for (int i = 0; i < userVideos.size(); i++) {
                UserVideosBean userVideosBean = userVideos.get(i);
                Log.i("MuSyncShare", "ChairmanControlCenter.uv[" + i + "] type=" + (userVideosBean != null ? userVideosBean.getType() : null)
                        + " uid=" + (userVideosBean != null ? userVideosBean.getUserId() : null)
                        + " vid=" + (userVideosBean != null ? userVideosBean.getVideoDeviceId() : null));
            }
            if (sync) {
                // When a mode was just switched on and videos are listed, an empty list is sent
                // first and then the full list. For example, global going from 0 to 1 with two
                // videos gives two calls, the first one empty.
                if ((globalJust || manualJust) && !userVideos.isEmpty()) {
                    Log.i("MuSyncShare", "sync enabled, clear opened videos first globalJust=" + globalJust + " manualJust=" + manualJust);
                    notifyVideoSurface(Collections.emptyList(), layout);
                }
                // While synchronize stays on, every update resends the video list and layout.
                notifyVideoSurface(userVideos, layout);
            } else if (prevSync) {
                Log.i("MuSyncShare", (prevGlobal ? "global" : "manual") + " sync off, keep opened videos");
                if (this.listener != null) {
                    this.listener.onGlobalSynchronizeClosed();
                }
            }
            // Raise-hand state is pushed on every update, whatever the synchronize state.
            if (this.listener != null) {
                this.listener.synRaiseHand(shouldRaiseHand());
            }
        }
    }

    private void notifyVideoSurface(List<UserVideosBean> list, String str) {
        if (this.listener != null) {
            this.listener.synVideoSurface(list, str);
        }
    }
}
