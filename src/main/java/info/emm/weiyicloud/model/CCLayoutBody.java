package info.emm.weiyicloud.model;

/**
 * Data of the setLayout control: "mainSub" or "bisection".
 */
public class CCLayoutBody {
    private String layout;

    /**
     * This is null when the control's data has no layout.
     */
    public String getLayout() {
        return layout;
    }
}
