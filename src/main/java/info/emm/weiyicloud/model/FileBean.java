package info.emm.weiyicloud.model;

/**
 * A meeting document as listed by the document server (the same field names as UploadRespouse).
 * tempIndex is the page the document was last shown at, from 1.
 */
public class FileBean {
    private String fileid;
    private String filename;
    private String filetype;
    private String swfpath;
    /**
     * The page count is kept as text, so parse it before using it as a number.
     */
    private String pagenum;
    private int isDynamicPPT;
    /**
     * Starts at 1 so that a document not yet shown opens on its first page.
     */
    private int tempIndex = 1;

    public String getFileid() {
        return fileid;
    }

    public String getFilename() {
        return filename;
    }

    public String getFiletype() {
        return filetype;
    }

    public String getSwfpath() {
        return swfpath;
    }

    public String getPagenum() {
        return pagenum;
    }

    public int getIsDynamicPPT() {
        return isDynamicPPT;
    }

    public int getTempIndex() {
        return tempIndex;
    }

    public void setTempIndex(int tempIndex) {
        this.tempIndex = tempIndex;
    }
}
