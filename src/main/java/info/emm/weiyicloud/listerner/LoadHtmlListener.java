package info.emm.weiyicloud.listerner;

/**
 * Events of the whiteboard web page: the page has finished loading, or it opened a document.
 */
public interface LoadHtmlListener {
    void loadCompleted();

    /**
     * The id of the document the page opened.
     */
    void openFile(String fileId);
}
