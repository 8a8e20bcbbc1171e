package info.emm.weiyicloud.model;

/**
 * Reply of the meeting server; result "0" means success, any other value is an error code.
 */
public class BaseBean {
    /**
     * Kept as text: compare it with "0", not as a number.
     */
    private String result;

    public String getResult() {
        return result;
    }
}
