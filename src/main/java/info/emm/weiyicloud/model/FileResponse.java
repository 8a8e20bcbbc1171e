package info.emm.weiyicloud.model;

import java.util.List;

/**
 * Reply to getmeetingfile: the meeting's documents.
 */
public class FileResponse extends BaseBean {
    /**
     * Null when the reply has no list; OpenFileTask checks for this before looping.
     */
    private List<FileBean> meetingfile;

    public List<FileBean> getMeetingfile() {
        return meetingfile;
    }
}
