package info.emm.weiyicloud.model;

/**
 * Reply to getmeetingfile.
 */
public class FileResponse extends BaseBean {
}
