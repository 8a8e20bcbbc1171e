package info.emm.weiyicloud.model;

/**
 * Data of the chairman's getStatus feedback: whether the member list and the messages are shown,
 * and the current layout.
 */
public class CCFeedbackBody {
    /**
     * Setters only: nothing in this class reads the values back.
     */
    private boolean membersShow;
    private boolean msgShow;
    private String currentLayout;

    public void setMembersShow(boolean membersShow) {
        this.membersShow = membersShow;
    }

    public void setMsgShow(boolean msgShow) {
        this.msgShow = msgShow;
    }

    public void setCurrentLayout(String currentLayout) {
        this.currentLayout = currentLayout;
    }
}
