/*
 * Uploads one file, given by an Intent uri and server URLs, and shows it as a one-row list with
 * name, size, video cover, progress and a pause, resume or retry button. Files of at least
 * minSplitSize go through UploadHelper.initSlice in chunks. Their progress callbacks add to
 * current and schedule a debounced updateRunnable on the main handler. Smaller files go through
 * UploadHelper.uploadRes as one request. The row button and onResume both route to onClick, which
 * pauses, resumes or restarts by model.state. On success or failure the activity sets a result
 * with a code extra, sends the same code to VisPlugin and finishes.
 */
package com.brasalio.vis_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.brasalio.vis_mobile.dialog.ConfirmDialog;
import com.brasalio.vis_mobile.model.CaseReportModel;
import com.brasalio.vis_mobile.model.ResUploadModel;
import com.brasalio.vis_mobile.util.FileUtils;
import com.brasalio.vis_mobile.util.Screen;
import com.brasalio.vis_mobile.util.ThreadPool;
import com.brasalio.vis_mobile.util.UploadHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class UploadActivity extends AppCompatActivity {
    ListView listView;
    MyAdapter adapter;
    /**
     * Static, so every instance shares it; onCreate sets it from the file size before run reads
     * it. The adapter and onDestroy read it again to choose between chunked and single-request
     * behaviour.
     */
    private static boolean ENABLE_SPLICE = false;
    ArrayList<ResUploadModel> models = new ArrayList<>();

    /**
     * 当前已上传字节数
     */
    private final AtomicLong current = new AtomicLong(0);
    /**
     * Chunking threshold of 10 * 1024 * 1024 = 10,485,760 bytes: a file of exactly that size is
     * sliced, and one of 10,485,759 bytes goes as a single request.
     */
    private final int minSplitSize = 1024 * 1024 * 10;
    /**
     * Posts to the main looper, so updateRunnable touches the adapter on the UI thread; onDestroy
     * sets it to null, and the progress callbacks check for that.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Status bar is set to white, with dark icons on API 26 and up, and the screen is kept on
        // while the upload runs; all of this happens before super.onCreate.
        Window window = getWindow();
        View decorView = window.getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.setStatusBarColor(Color.WHITE);
        decorView.setSystemUiVisibility(systemUiVisibility);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // All URLs, the token and the file uri come from Intent extras; token and delUrl are kept
        // in fields because onDestroy and the failure paths need them later.
        String createId = intent.getStringExtra("createId");
        token = intent.getStringExtra("token");
        String addUrl = intent.getStringExtra("addUrl");
        delUrl = intent.getStringExtra("delUrl");
        String initUrl = intent.getStringExtra("initUrl");
        String uploadUrl = intent.getStringExtra("uploadUrl");
        Uri uri = intent.getParcelableExtra("uri");
        
        // With no uri, name and size keep the model's defaults and no file metadata is read.
        if (uri != null) {
            CaseReportModel fileRealNameFromUri = FileUtils.getFileRealNameFromUri(this, uri);
            model.name = fileRealNameFromUri.name;
            model.size = fileRealNameFromUri.size;
            model.formatSize = FileUtils.formatFileSize(fileRealNameFromUri.size);
        }
        model.token = token;
        model.initUrl = initUrl;
        model.uri = uri;
        // model is the only element of models, so the list always has one row and changes to model
        // show up after notifyDataSetChanged.
        models.add(model);

        setContentView(R.layout.activity_upload);
        listView = findViewById(R.id.lv);
        adapter = new MyAdapter(this, models);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // These params are used only by the single-request path in run; the chunked path builds
        // its own map from token and initUrl.
        HashMap<String, String> params = new HashMap<>();
        params.put("createId", createId);
        params.put("token", token);
        params.put("uploadUrl", uploadUrl);
        params.put("addUrl", addUrl);
        params.put("name", model.name);

        // Shared by the back button and onBackPressed: confirm leaves the activity and removes its
        // task, cancel just closes the dialog.
        dialog = new ConfirmDialog.Builder()
                .setConfirmBtn("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishAndRemoveTask();
                    }
                }).setTips("当前有正在上传的资源,是否确认退出?")
                .setCancelBtn("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                })
                .create(this);

        // The decision is made once, from the size read through the uri.
        ENABLE_SPLICE = model.size >= minSplitSize;
        run(token,initUrl,uri,params,delUrl);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        // Extracting the cover frame can be slow, so it runs on the pool thread; only the list
        // refresh goes back to the UI thread. getVideoCover returns null on error, and the row
        // then keeps its default image.
        ThreadPool.getPool().execute(() -> {
            Bitmap bitmap = getVideoCover(this, uri);
            model.bitmap = bitmap;
            runOnUiThread(() -> {
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void run(String token,String initUrl,Uri uri,HashMap<String, String> params,String delUrl) {
        // Clears the shared pause flag first, so a pause left from an earlier upload does not hold
        // back the new one.
        UploadHelper.isPaused = false;
        long l = System.currentTimeMillis();

        if (ENABLE_SPLICE) {
            UploadHelper.initSlice(this, model, Map.of("token", token, "initUrl", initUrl), uri, new UploadHelper.ProgressRequestListenerV2() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, int chunkIndex, int totalChunks, boolean isDone) {
                    // current adds up every bytesWritten reported, and updateRunnable divides it
                    // by model.size.
                    UploadActivity.this.current.addAndGet(bytesWritten);
                    Handler h = handler;
                    if (h != null) {
                        // Debounce: each callback cancels the pending refresh and posts a new one
                        // 100 ms later, so a burst of chunk callbacks leads to one list update
                        // once they stop for 100 ms.
                        h.removeCallbacks(updateRunnable);
                        h.postDelayed(updateRunnable, 100);
                    }
                }

                @Override
                public void onSuccess(int chunkIndex, int totalChunks) {
                    int uploadedChunks = UploadActivity.this.model.getSuccessChunkCount();
                    Log.d("vislog", "onSuccess: " + uploadedChunks + " " + totalChunks);
                    // Each chunk success calls this, but the activity reports success and finishes
                    // only when the count of successful chunks reaches totalChunks.
                    if (uploadedChunks == totalChunks) {
                        UploadActivity.this.model.state = ResUploadModel.UploadState.success;
                        Intent intent1 = new Intent().putExtra("code", 0);
                        UploadActivity.this.setResult(Activity.RESULT_OK, intent1);
                        // Code 0 means success to the plugin; the single-request failure path
                        // sends -1.
                        VisPlugin.visPlugin.uploadResState(0);
                        finishAndRemoveTask();
                    }
                }

                @Override
                public void onInitFail() {
                    // UploadHelper has set the fail state: the row shows retry.
                    runOnUiThread(() -> adapter.notifyDataSetChanged());
                }

                // A chunk failure marks the row failed and pauses the shared helper, so the other
                // chunks stop until the user retries through onClick.
                @Override
                public void onFail(int chunkIndex) {
                    UploadActivity.this.model.state = ResUploadModel.UploadState.fail;
                    UploadHelper.pause();
                    runOnUiThread(() -> {
                        adapter.notifyDataSetChanged();
                    });
                }
            });
            return;
        } else {
            UploadHelper.uploadRes(getApplicationContext(), uri, params, new UploadHelper.ProgressRequestListener() {
                // The uuid the server returns is kept so that onFail and onDestroy can ask delUrl
                // to delete a partial upload.
                public void onUploadRes(String uuid) {
                    UploadActivity.this.uuid = uuid;
                }

                @Override
                public void onRequestProgress(long byteCount, long bytesWritten, long contentLength, boolean done) {
                    // Percent of bytes sent: for example, 5,000,000 of 20,000,000 gives 0.25 * 100
                    // = 25.
                    int progress = (int) (bytesWritten * 1f / contentLength * 100);
                    UploadActivity.this.model.progress = progress;
                    runOnUiThread(() -> {
                        adapter.notifyDataSetChanged();
                    });
                }

                @Override
                public void onSuccess() {
                    // l is the start time taken when run began, so this logs the total time of the
                    // single-request upload.
                    Log.d("vislog", "不分片上传 cost: " + (System.currentTimeMillis() - l));
                    // Uploaded: onDestroy has nothing to delete.
                    UploadActivity.this.uuid = null;
                    Intent intent1 = new Intent().putExtra("code", 0);
                    UploadActivity.this.setResult(Activity.RESULT_OK, intent1);
                    VisPlugin.visPlugin.uploadResState(0);
                    finishAndRemoveTask();
                }

                @Override
                public void onFail() {
                    // A delete request goes out only if the server had already returned a uuid.
                    if (!TextUtils.isEmpty(UploadActivity.this.uuid)) {
                        HashMap<String, String> params2 = new HashMap<>();
                        params2.put("token", token);
                        params2.put("uuid", UploadActivity.this.uuid);
                        params2.put("delUrl", delUrl);
                        UploadHelper.delRes(params2);
                    }
                    // Failure still sets RESULT_OK; the caller tells the outcomes apart by the
                    // code extra, -1 here and 0 on success.
                    Intent intent1 = new Intent().putExtra("code", -1);
                    UploadActivity.this.setResult(Activity.RESULT_OK, intent1);
                    VisPlugin.visPlugin.uploadResState(-1);
                    finishAndRemoveTask();
                }

            });
        }
    }

    @Override
    public void onBackPressed() {
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground after a failure runs the retry path of onClick straight
        // away, without a tap.
        if (model.state == ResUploadModel.UploadState.fail) {
            onClick(0);
        }
    }

    /**
     * Returns the sync frame closest to time 0 of the uri's video, or null if any step throws; the
     * retriever is released in every case.
     */
    private Bitmap getVideoCover(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // 获取视频帧，时间单位是微秒
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs on the caller's thread and refreshes the adapter directly, so it must be called on the
     * UI thread; onClick and onDestroy both run there.
     */
    private void toPause() {
        UploadHelper.pause();
        model.state = ResUploadModel.UploadState.pause;
        adapter.notifyDataSetChanged();
    }


    /**
     * Acts on the single model whatever the position. Uploading pauses it. Pause or fail resumes
     * it, or restarts it if no task id exists. Success does nothing. Any other state discards all
     * chunk state and starts a new chunked upload.
     */
    private void onClick(int position) {

        switch (model.state) {
            case uploading:
                toPause();
                break;
            case pause:
            case fail:
                if (model.uploadTaskId == null) {
                    // The init request failed, so there are no chunks to resume: start the upload again.
                    model.state = ResUploadModel.UploadState.uploading;
                    adapter.notifyDataSetChanged();
                    // run uses the ENABLE_SPLICE value that onCreate already set, so the restart
                    // follows the same path as the first attempt.
                    run(model.token, model.initUrl, model.uri, null, delUrl);
                    break;
                }
                UploadHelper.resetPause();
                model.state = ResUploadModel.UploadState.uploading;
                int uploadedChunks = model.getSuccessChunkCount();
                // Progress is rebuilt from the chunks marked successful rather than the running
                // total, so bytes from partly sent chunks before the pause are dropped and sent
                // again.
                current.set(uploadedChunks * UploadHelper.chunkSize);
                model.progress = (int) (current.get() * 100f / model.size);
                Log.d("vislog","uploadedChunks: "+uploadedChunks+" "+current.get()+" "+model.size+" "+model.progress);
                UploadHelper.resume();
                adapter.notifyDataSetChanged();
                break;
            case success:
                break;
            default:
                // The old task and chunk states are cleared before initSlice, so current and the
                // success count start from zero for the new attempt.
                UploadHelper.resetPause();
                UploadHelper.clearTask();
                model.resetChunkStates();
                current.set(0);
                model.progress = 0;
                model.state = ResUploadModel.UploadState.uploading;

                adapter.notifyDataSetChanged();

                HashMap<String, String> params = new HashMap<>();
                params.put("token", model.token);
                params.put("initUrl", model.initUrl);
                UploadHelper.initSlice(this, model, params, model.uri, new UploadHelper.ProgressRequestListenerV2() {
                    @Override
                    public void onRequestProgress(long bytesWritten, long contentLength, int chunkIndex, int totalChunks, boolean isDone) {
                        UploadActivity.this.current.addAndGet(bytesWritten);
                        Handler h = handler;
                        if (h != null) {
                            h.removeCallbacks(updateRunnable);
                            h.postDelayed(updateRunnable, 100);
                        }
                    }

                    @Override
                    public void onSuccess(int chunkIndex, int totalChunks) {
                        // As on the first run, the activity reports the result and finishes once
                        // every chunk has succeeded.
                        if (UploadActivity.this.model.getSuccessChunkCount() == totalChunks) {
                            UploadActivity.this.model.state = ResUploadModel.UploadState.success;
                            Intent intent1 = new Intent().putExtra("code", 0);
                            UploadActivity.this.setResult(Activity.RESULT_OK, intent1);
                            VisPlugin.visPlugin.uploadResState(0);
                            finishAndRemoveTask();
                        }
                    }

                    @Override
                    public void onFail(int chunkIndex) {
                        Log.d("vislog", "onFail: ");
                        UploadActivity.this.model.state = ResUploadModel.UploadState.fail;
                        UploadHelper.pause();
                        runOnUiThread(() -> adapter.notifyDataSetChanged());
                    }

                    @Override
                    public void onInitFail() {
                        runOnUiThread(() -> adapter.notifyDataSetChanged());
                    }
                });
        }
    }


    /**
     * Runs on the main looper and turns the byte total into a percent: 5,242,880 of 20,971,520
     * bytes gives 25.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            model.progress = (int) (current.get() * 100f / model.size);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Renders the models list; getView builds a row view and its ViewHolder once and reuses them
     * through convertView.
     */
    public class MyAdapter extends BaseAdapter {

        private Context context;
        private List<ResUploadModel> data;

        public MyAdapter(Context context, List<ResUploadModel> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = convertView.findViewById(R.id.tvTitle);
                holder.tvSize = convertView.findViewById(R.id.size);
                holder.cover = convertView.findViewById(R.id.tvCover);
                holder.progressBar = convertView.findViewById(R.id.pb);
                holder.act = convertView.findViewById(R.id.act);
                holder.actWrap = convertView.findViewById(R.id.act_wrap);
                holder.state = convertView.findViewById(R.id.state_img);

                // ENABLE_SPLICE is read only when a row view is first inflated, so a recycled view
                // keeps the button shown or hidden as it was then; single-request uploads have no
                // pause or resume button.
                if (!ENABLE_SPLICE) {
                    holder.actWrap.setVisibility(View.GONE);
                } else {
                    holder.act.post(() -> {
                        // A corner radius of half the width clips the button's background to a
                        // circle when the view is square.
                        holder.act.setOutlineProvider(new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                // 设置圆形轮廓
                                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getWidth() / 2f);
                            }
                        });
                    });
                    holder.act.setClipToOutline(true);
                    // The click reads the position from the tag that each getView call sets on
                    // actWrap, so a reused view still reports its current row.
                    holder.actWrap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            UploadActivity.this.onClick(position);
                        }
                    });
                }
                // Clips the cover to corners with a 6 dp radius, converted to pixels with
                // Screen.dp2px.
                holder.cover.post(() -> {
                    holder.cover.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            // 设置圆角轮廓
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Screen.dp2px(getApplicationContext(), 6));
                        }
                    });
                });
                holder.cover.setClipToOutline(true);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ResUploadModel model = data.get(position);
            holder.tvTitle.setText(model.name);
            holder.tvSize.setText(model.formatSize);
            // With no bitmap yet the cover is left as it is; the refresh after getVideoCover
            // finishes fills it in.
            if (model.bitmap != null) {
                holder.cover.setImageBitmap(model.bitmap);
            }
            holder.progressBar.setProgress(model.progress);
            holder.actWrap.setTag((Integer) position);
            // Pending looks the same as uploading, and success changes neither background nor
            // icon, so the row keeps its last look.
            switch (model.state) {
                case uploading:
                case pending:
                    holder.act.setBackgroundColor(Color.parseColor("#140094c8"));
                    holder.state.setImageDrawable(ResourcesCompat.getDrawable(UploadActivity.this.getResources(), R.drawable.res_pause, UploadActivity.this.getTheme()));
                    break;
                case pause:
                    holder.act.setBackgroundColor(Color.parseColor("#14d23928"));
                    holder.state.setImageDrawable(ResourcesCompat.getDrawable(UploadActivity.this.getResources(), R.drawable.res_play, UploadActivity.this.getTheme()));
                    break;
                case success:
                    break;
                case fail:
                    holder.act.setBackgroundColor(Color.parseColor("#fff7f8fc"));
                    holder.state.setImageDrawable(ResourcesCompat.getDrawable(UploadActivity.this.getResources(), R.drawable.res_retry, UploadActivity.this.getTheme()));
                    break;
            }
            return convertView;
        }

        class ViewHolder {
            TextView tvTitle, tvSize;
            ImageView cover, state;
            ProgressBar progressBar;
            ViewGroup act, actWrap;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // For a single request the task is cleared and a delete request sent for uuid; onSuccess
        // sets uuid to null first. A chunked upload is only detached and paused.
        if (!ENABLE_SPLICE) {
            UploadHelper.clearTask();
            HashMap<String, String> params2 = new HashMap<>();
            params2.put("token", token);
            params2.put("uuid", uuid);
            params2.put("delUrl", delUrl);
            UploadHelper.delRes(params2);
        } else {
            UploadHelper.remove();
            toPause();
        }

        // Removes any pending refresh before the handler is dropped, so updateRunnable does not
        // touch the adapter after destruction.
        handler.removeCallbacks(updateRunnable);
        // Any later progress callback sees null here and skips the refresh.
        handler = null;
    }

    ConfirmDialog dialog;
    /**
     * Set by onUploadRes in single-request mode, cleared on success, and read by onFail and
     * onDestroy.
     */
    String uuid;
    String token;
    String delUrl;
    /**
     * The state shared by the upload callbacks, onClick, updateRunnable and the one list row.
     */
    ResUploadModel model = new ResUploadModel();
}
