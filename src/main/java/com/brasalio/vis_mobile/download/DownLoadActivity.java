/*
 * Lists the download tasks held by the DownloadManager singleton and starts the foreground
 * DownLoadService, which runs the batch. The adapter is built on the manager's own list, so every
 * progress broadcast only needs a redraw to show what the worker threads changed in the shared
 * models. When the finish broadcast arrives, the screen stops the service and shows where the
 * files went. It then brings a task of this app to the front and removes its own task.
 */
package com.brasalio.vis_mobile.download;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.brasalio.vis_mobile.R;
import com.brasalio.vis_mobile.model.ResUploadModel;
import com.brasalio.vis_mobile.util.Screen;
import com.brasalio.vis_mobile.util.UploadHelper;

import java.util.ArrayList;
import java.util.List;

public class DownLoadActivity extends AppCompatActivity {
    ListView listView;

    TextView titleTv;
    private MyAdapter adapter;

    /**
     * onCreate replaces this with the manager's list itself, so the rows read the same objects the
     * download workers update.
     */
    private List<ResUploadModel> data = new ArrayList<>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only two actions, so anything that is not the finish action is
            // a progress update.
            if (DownloadManager.DOWNLOAD_FINISHED.equals(intent.getAction())) {
                Intent finish = new Intent(DownLoadActivity.this, DownLoadService.class);
                stopService(finish);
                Toast.makeText(DownLoadActivity.this, String.format("资源已下载至%s", UploadHelper.DOWNLOAD_PATH), Toast.LENGTH_SHORT).show();
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // The loop checks at most 100 running tasks and moves the first one whose top
                // activity belongs to this package to the front. The user therefore lands back in
                // the app before this task is removed.
                List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo task : taskInfos) {
                    if (task.topActivity != null &&
                            task.topActivity.getPackageName().equals(getPackageName())) {
                        am.moveTaskToFront(task.id, 0);
                        break;
                    }
                }
                // Unlike finish(), this also takes the task out of the recent-apps list.
                finishAndRemoveTask();
            } else {
                // Rows are redrawn from the shared models, whose progress and state have been
                // changed in place by the workers.
                adapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and the status bar colour are set before super.onCreate and before the
        // content view is attached.
        Window window = getWindow();
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // The light-status-bar flag turns the status bar icons dark so they stay visible on white.
        // Below API level O only the colour is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // 状态栏背景为白色时设置为dark
        }
        window.setStatusBarColor(Color.WHITE);                     // 状态栏背景颜色
        decor.setSystemUiVisibility(flags);
        // The screen stays on only while this activity's window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        titleTv = findViewById(R.id.title);
        titleTv.setText("资源下载");
        listView = findViewById(R.id.lv);
        data = DownloadManager.get().getTasks();
        adapter = new MyAdapter(this, data);
        listView.setAdapter(adapter);
        // The manager needs a context to send its broadcasts. The service sets it again before it
        // starts the batch.
        DownloadManager.get().setContext(getApplicationContext());
        // The foreground service starts the batch in its onCreate and keeps the process alive
        // while it runs.
        ContextCompat.startForegroundService(this, new Intent(this, DownLoadService.class));
        findViewById(R.id.back).setOnClickListener(v -> {
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.DOWNLOAD_PROGRESS);
        intentFilter.addAction(DownloadManager.DOWNLOAD_FINISHED);
        // From API level 33 a receiver registered at runtime must state whether it is exported.
        // Not exported still receives broadcasts that this app sends itself.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate, so the finish broadcast also arrives while the screen is hidden.
        unregisterReceiver(receiver);
    }

    private void onClick(int pos) {
    }

    /**
     * The adapter reads directly from the list it was given and keeps no copy of it.
     */
    public class MyAdapter extends BaseAdapter {

        private final List<ResUploadModel> data;
        private final Context context;

        public MyAdapter(Context context, List<ResUploadModel> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return this.data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Lookups, outlines and the click listener are set up only when a new row is inflated.
            // Recycled rows get their holder back from the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_list, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.cover = (ImageView) convertView.findViewById(R.id.tvCover);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb);
                holder.act = (ViewGroup) convertView.findViewById(R.id.act);
                holder.actWrap = (ViewGroup) convertView.findViewById(R.id.act_wrap);
                holder.state = (ImageView) convertView.findViewById(R.id.state_img);
                holder.act.post(() -> {
                    holder.act.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            // A radius of half the width gives round ends: a view 40 px wide gets
                            // a 20 px radius, which makes a 40×40 view a full circle.
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getWidth() / 2F);
                        }
                    });
                });
                holder.act.setClipToOutline(true);
                holder.actWrap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is set again on every bind, so a recycled row reports the
                        // position it currently shows rather than the one it was created for.
                        int pos = (int) v.getTag();
                        DownLoadActivity.this.onClick(pos);
                    }
                });
                convertView.setTag(holder);
                holder.cover.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The 6 dp radius is converted to pixels each time the outline is
                        // computed, so it follows the screen density.
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Screen.dp2px(getApplicationContext(), 6F));
                    }
                });
                holder.cover.setClipToOutline(true);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ResUploadModel task = data.get(position);
            holder.tvTitle.setText(task.name);
            // Loading on every bind replaces any image a recycled row still shows from its earlier
            // position.
            Glide.with(context).load(task.cover).into(holder.cover);
            holder.progressBar.setProgress(task.progress);
            holder.actWrap.setTag(position);
            // Uploading and pending share the pause icon, pause shows play, and fail shows retry.
            // Any other state sets neither the background nor the icon, so the row keeps what it
            // showed before.
            switch (task.state) {
                case uploading:
                case pending: {
                    // In the eight-digit form alpha comes first, so 0x14 gives a tint of about 8%
                    // opacity.
                    holder.act.setBackgroundColor(Color.parseColor("#140094c8"));
                    holder.state.setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.res_pause, getTheme())
                    );
                }
                break;
                case pause: {
                    holder.act.setBackgroundColor(Color.parseColor("#14d23928"));
                    holder.state.setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.res_play, getTheme())
                    );
                }
                break;
                case fail: {
                    holder.act.setBackgroundColor(Color.parseColor("#fff7f8fc"));
                    holder.state.setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.res_retry, getTheme())
                    );
                }
                break;
                default:
                    break;
            }
            return convertView;
        }


        class ViewHolder {
            TextView tvTitle;
            ImageView cover;
            ProgressBar progressBar;
            ViewGroup act;
            ViewGroup actWrap;
            ImageView state;
        }


    }
}
