/*
 * Holds a user id and its mark data, set once in the constructor; there are no setters.
 */
package info.emm.weiyicloud.model;

public class VideoMarkBean {

    private String markUserId;
    private String markData;

    public VideoMarkBean(String sUserId, String sMarkData) {
        markUserId = sUserId;
        markData = sMarkData;
    }

    public String getMarkData() {
        return markData;
    }

    public String getMarkUserId() {
        return markUserId;
    }

}
