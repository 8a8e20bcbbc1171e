package info.emm.weiyicloud.model;

/**
 * Reply to updateMeetingChairmanVersion.
 */
public class ChaimanVersionUpdateResponse extends BaseBean {
}
