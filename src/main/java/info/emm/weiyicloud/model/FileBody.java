package info.emm.weiyicloud.model;

/**
 * Body of an "openFile" signal: the document id and the page it was opened at (Gson fields
 * fileid and index).
 */
public class FileBody {
    private String fileid;
    /**
     * This is 0 when the signal carried no index.
     */
    private int index;

    public String getFileid() {
        return fileid;
    }

    public int getIndex() {
        return index;
    }
}
