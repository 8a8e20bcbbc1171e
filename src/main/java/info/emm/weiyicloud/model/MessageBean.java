package info.emm.weiyicloud.model;

import info.emm.weiyicloud.user.WyUser;

/**
 * One entry of the meeting's message stream: msgType 301 = chat sent, 302 = chat received,
 * 101/102 = user joined/left, 201-204 = chairman/speaker requests.
 */
public class MessageBean {
    /**
     * Plain int codes rather than an enum; the groups are listed above.
     */
    private int msgType;
    private WyUser fromUser;
    private ChatBody chatBody;

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public WyUser getFromUser() {
        return fromUser;
    }

    public void setFromUser(WyUser fromUser) {
        this.fromUser = fromUser;
    }

    public ChatBody getChatBody() {
        return chatBody;
    }

    public void setChatBody(ChatBody chatBody) {
        this.chatBody = chatBody;
    }
}
