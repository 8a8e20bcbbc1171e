/*
 * Mutable holder for one video entry: the user id, the video device id, a type string, a data
 * index and two flags. It has only getters and setters and does no validation, so any value,
 * including null, is stored as given.
 */
package info.emm.weiyicloud.model;

public class UserVideosBean {

    private String type;
    private int dataIndex;
    private boolean dataIsManual;
    private boolean dataIsOnDesk;

    public int getDataIndex() {
        return dataIndex;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getVideoDeviceId() {
        return videoDeviceId;
    }

    public boolean isDataIsManual() {
        return dataIsManual;
    }

    public boolean isDataIsOnDesk() {
        return dataIsOnDesk;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public void setDataIsManual(boolean dataIsManual) {
        this.dataIsManual = dataIsManual;
    }

    public void setDataIsOnDesk(boolean dataIsOnDesk) {
        this.dataIsOnDesk = dataIsOnDesk;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVideoDeviceId(String videoDeviceId) {
        this.videoDeviceId = videoDeviceId;
    }

    /**
     * Declared after the accessors, but these behave like the fields above; both start as null.
     */
    private String userId;
    private String videoDeviceId;

}
