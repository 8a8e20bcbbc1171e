/*
 * Fetches the meeting's whole document list on the io scheduler and switches to the main thread.
 * It finds the entry whose id matches, stamps the requested page on it and hands it to the
 * activity's whiteboard. The list is keyed by the activity's backupSerial as read when run starts.
 * If the id is absent, the list is null or the fetch fails, nothing opens, and a failure is only
 * logged.
 */
package info.emm.weiyicloud.vismed;

import android.util.Log;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.model.FileBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Opens a meeting document on the whiteboard at a page: looks the file up in the meeting's
 * document list, then hands it to the whiteboard with the page and playback state.
 */
class OpenFileTask implements Runnable {
    final VisMedActivity activity;
    final boolean canModify;
    final int page;
    final String fileId;
    final int step;
    final String currentTime;
    final String playStatus;
    final String controlType;
    final String domId;
    final String mediaType;

    OpenFileTask(VisMedActivity activity, boolean canModify, int page, String fileId, int step, String currentTime,
                 String playStatus, String controlType, String domId, String mediaType) {
        this.activity = activity;
        this.canModify = canModify;
        this.page = page;
        this.fileId = fileId;
        this.step = step;
        this.currentTime = currentTime;
        this.playStatus = playStatus;
        this.controlType = controlType;
        this.domId = domId;
        this.mediaType = mediaType;
    }

    @Override
    public void run() {
        // Without a document service there is no list to search, so the request is dropped with no
        // message.
        if (WySdk.getInstance().getDocService() == null) {
            return;
        }
        WySdk.getInstance().getDocService().getMeetingFiles(activity.backupSerial)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getMeetingfile() == null) {
                        return;
                    }
                    // fileId is the receiver of equals, so entries with a null id simply don't
                    // match. The first match wins and ends the scan.
                    for (FileBean file : response.getMeetingfile()) {
                        if (fileId.equals(file.getFileid())) {
                            // The page travels on the bean itself as tempIndex. For example, page
                            // 3 makes openFileOnWhiteboard see tempIndex 3 instead of the default
                            // 1.
                            file.setTempIndex(page);
                            activity.openFileOnWhiteboard(file, canModify, step, currentTime, playStatus, controlType, domId, mediaType);
                            return;
                        }
                    }
                }, error -> Log.w("OpenFileTask", "getmeetingfile failed", error));
    }
}
