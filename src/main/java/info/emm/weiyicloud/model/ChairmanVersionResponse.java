package info.emm.weiyicloud.model;

/**
 * Reply to getMeetingChairmanVersion.
 */
public class ChairmanVersionResponse extends BaseBean {
}
