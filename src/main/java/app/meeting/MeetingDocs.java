package app.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.model.FileResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import net.dalralia.FileApi;

/**
 * The shared documents of the current meeting: the list is fetched from the meeting's document
 * service for the meeting number given to init, and fetched again on every refresh.
 */
public class MeetingDocs {
    private static final String TAG = "MeetingDocs";
    private static MeetingDocs instance;
    private String serial;
    private Disposable request;
    private Consumer<FileResponse> listener;

    public static synchronized MeetingDocs getInstance() {
        if (instance == null) {
            instance = new MeetingDocs();
        }
        return instance;
    }

    /** Hears each list that refresh fetches, on the main thread. */
    public void setListener(Consumer<FileResponse> listener) {
        this.listener = listener;
    }

    public void init(Context context, String serial, String userId) {
        this.serial = serial;
    }

    /**
     * Reloads the list. fileId and type name the document that changed (both null right after
     * init); the whole list is read again either way.
     */
    public void refresh(String fileId, String type) {
        FileApi docService = WySdk.getInstance().getDocService();
        if (docService == null || serial == null) {
            return;
        }
        if (request != null) {
            request.dispose();
        }
        request = docService.getMeetingFiles(serial)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            if (listener != null) {
                                listener.accept(response);
                            }
                        },
                        error -> LogHelper.w(TAG, "getmeetingfile failed: " + error));
    }

    public void release() {
        if (request != null) {
            request.dispose();
            request = null;
        }
        serial = null;
    }

    /**
     * Opens the system gallery; the chosen image comes back to the activity's onActivityResult
     * with requestCode.
     */
    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }
}
