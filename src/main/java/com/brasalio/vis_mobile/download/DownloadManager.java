/*
 * A process-wide singleton that holds the download task list and runs one pool job per task.
 * setTasks replaces the list and creates a fresh finish counter, so it has to run before a batch
 * that has tasks. Each job counts itself when it ends, whether it succeeded or failed. The job
 * that brings the count to the list size broadcasts the finish action that the activity listens
 * for.
 */
package com.brasalio.vis_mobile.download;

import android.content.Context;
import android.content.Intent;

import com.brasalio.vis_mobile.model.ResUploadModel;
import com.brasalio.vis_mobile.util.UploadHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadManager {
    private static DownloadManager instance;
    private List<ResUploadModel> tasks = new ArrayList<>();
    AtomicInteger finished;
    private Context context;
    public static final String DOWNLOAD_PROGRESS = "download_progress";
    public static final String DOWNLOAD_FINISHED = "download_finish";

    public static DownloadManager get() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
    }

    /**
     * Returns this so the call can chain straight into startBatchDownload.
     */
    public DownloadManager setContext(Context context) {
        this.context = context;
        return this;
    }

    public List<ResUploadModel> getTasks() {
        return tasks;
    }


    public void setTasks(List<ResUploadModel> tasks) {
        this.tasks = tasks;
        this.finished = new AtomicInteger(0);
    }

    public void startBatchDownload() {
        // A replacement pool runs at most four downloads at a time. Any further jobs wait in its
        // queue.
        if (UploadHelper.SHARED_EXECUTOR.isShutdown()) {
            UploadHelper.SHARED_EXECUTOR = Executors.newFixedThreadPool(4);
        }
        // With nothing to download, the finish broadcast goes out at once, so the screen closes
        // and the service stops instead of waiting.
        if (tasks.isEmpty()) {
            sendFinish();
            return;
        }
        for (final ResUploadModel model : tasks) {
            UploadHelper.SHARED_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    download(model);
                }
            });
        }
    }

    private void sendFinish() {
        // The intent carries only an action, and the activity's receiver matches on that action.
        Intent intent = new Intent(DOWNLOAD_FINISHED);
        context.sendBroadcast(intent);

    }


    private void download(ResUploadModel model) {
        try {
            UploadHelper.downloadRes(context,model);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 更新完成计数
            if (this.finished.incrementAndGet() == tasks.size()) {
                sendFinish();
            }
        }
    }
}
