package info.emm.weiyicloud.model;

/**
 * Data of the changeChairman control: the user who becomes chairman.
 */
public class CCChangeChairmanBody {
    /**
     * The id of the new chairman.
     */
    private String userId;

    public String getUserId() {
        return userId;
    }
}
