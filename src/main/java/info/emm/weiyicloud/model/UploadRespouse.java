/*
 * Carries the fields of a file-upload response through plain getters and setters, with no checks
 * and no logic between them. The filename starts as an empty string rather than null, so callers
 * reading it before it is set get "". toString renders a JSON-like summary of the result, swfpath,
 * pagenum, fileid and downloadpath fields only.
 */
package info.emm.weiyicloud.model;

public class UploadRespouse {
    private String result;
    private String swfpath;
    private String pagenum;
    private String fileid;
    private int isDynamicPPT;
    private String downloadpath;
    private String filename = "";
    private String uploadtime;

    public String getDownloadpath() {
        return downloadpath;
    }

    public String getFileid() {
        return fileid;
    }

    public String getFilename() {
        return filename;
    }

    public int getIsDynamicPPT() {
        return isDynamicPPT;
    }

    public String getPagenum() {
        return pagenum;
    }

    public String getResult() {
        return result;
    }

    public String getSwfpath() {
        return swfpath;
    }

    public String getUploadtime() {
        return uploadtime;
    }

    public void setDownloadpath(String downloadpath) {
        this.downloadpath = downloadpath;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setIsDynamicPPT(int isDynamicPPT) {
        this.isDynamicPPT = isDynamicPPT;
    }

    public void setPagenum(String pagenum) {
        this.pagenum = pagenum;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setSwfpath(String swfpath) {
        this.swfpath = swfpath;
    }

    public void setUploadtime(String uploadtime) {
        this.uploadtime = uploadtime;
    }

    @Override
    public String toString() {
        // Values are wrapped in single quotes and unset fields print as 'null', so the output is
        // not strict JSON; isDynamicPPT, filename and uploadtime are left out.
        return "{\"result\":'" + result + "', \"swfpath\":'" + swfpath + "', \"pagenum\":'" + pagenum + "', \"fileid\":'" + fileid + "', \"downloadpath\":'" + downloadpath + "'" + '}';
    }
}
