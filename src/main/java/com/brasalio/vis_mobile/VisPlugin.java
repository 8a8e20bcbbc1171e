/*
 * Bridges native Android features to the uni-app JavaScript side as a UniModule. These include a
 * ringing call overlay, file picking and camera capture, video upload and resource download, code
 * scanning, meeting launch through WySdk, sharing, dialogs, toasts and push registration. Many JS
 * methods store their UniJSCallback in a field and start an activity with a request code.
 * onActivityResult later matches that code to the stored callback and replies. The pending call
 * lives in `model`: callUser and receivePush set it, and handleCall and onHide clear it. copyCount
 * with the `object` lock makes uploadFile wait until background copies of picked files have ended.
 */
package com.brasalio.vis_mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.scancode.export.ScanCallback;
import com.alipay.android.phone.scancode.export.ScanRequest;
import com.alipay.android.phone.scancode.export.adapter.MPScan;
import com.eg.android.vis_share.wxShare.WxShareUtils;
import com.mpaas.project.aar.convert.converter.FinalRInit;
import com.brasalio.vis_mobile.download.DownLoadActivity;
import com.brasalio.vis_mobile.download.DownloadManager;
import com.brasalio.vis_mobile.model.CaseReportModel;
import com.brasalio.vis_mobile.model.ResUploadModel;
import com.brasalio.vis_mobile.push.PushManagerByWindowManager;
import com.brasalio.vis_mobile.push.PushModel;
import com.brasalio.vis_mobile.push.PushService;
import com.brasalio.vis_mobile.util.FileUtils;
import com.brasalio.vis_mobile.util.MediaUtil;
import com.brasalio.vis_mobile.util.Notch;
import com.brasalio.vis_mobile.util.UploadHelper;
import com.brasalio.vis_mobile.view.VisDialog;
import com.brasalio.vis_mobile.view.VisToast;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.vismed.VISMeeting;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.net.DownloadJSMgr;
import io.dcloud.net.JsDownload;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 扩展Weex原生模块
 */
public class VisPlugin extends UniModule implements PushManagerByWindowManager.OnPushClickListener{

    /**
     * Receives call actions as broadcast actions. "del" drops the pending call without telling JS,
     * and any other action name is passed to handleCall as the reply's "action".
     */
    public class PushReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Objects.equals(action,"del"))
            {
                model = null;
                return;
            }
            handleCall(action);
        }
    }
    /**
     * Forwards the "message" extra of each scan broadcast to JS as the global event
     * "onScanMessage". startScan registers it.
     */
    public class MyReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            HashMap<String,Object> map = new HashMap<>();
            map.put("message",message);
            mUniSDKInstance.fireGlobalEventCallback("onScanMessage",map);
        }
    }

    /**
     * Created and registered at most once, in startScan, and unregistered and reset to null in
     * onActivityDestroy, so a non-null value means it is registered.
     */
    MyReceiver myReceiver;
    public static String TAG = "com.brasalio.vis_mobile" +
            ".VisPlugin";

    /**
     * Keys of the Bundle that sendNativeEvent("call") attaches to the meeting activity's Intent.
     */
    private static final String USERID = "USERID";
    private static final String NICKNAME = "NICKNAME";
    private static final String SERIALID = "serial";
    private static final String ROLE = "role";
    private static final String CHECKPWD = "CHECKPWD";
    private static final String OPENAUDIO = "OPENAUDIO";
    private static final String MUTEAUDIO = "MUTEAUDIO";
    private static final String HASVIDEO = "HASVIDEO";
    private static final String ISMEETING = "ISMEETING";
    private static final String CAMERAINDEX = "CAMERAINDEX";
    private static final String ORIENTATION = "ORIENTATION";
    private static final String PROPERTY = "PROPERTY";
    private static final String MEETINGNAME = "MEETINGNAME";
    private static final String ACTIVITYID = "ACTIVITYID";
    private static final String CONNAME = "CONNAME";
    private static final String ACTIVITYTIME = "ACTIVITYTIME";
    private static final String AVATAR_URL = "AVATAR_URL";
    private static final String SHOWMDT = "SHOWMDT";
    private static final String WATCHAPPLICATION = "watchApplication";

    private PushService mService;

    /**
     * Publishes the most recently constructed instance through the static visPlugin field, so
     * static code can call instance methods such as uploadResState.
     */
    public VisPlugin() {
        visPlugin = this;
    }

    /**
     * Call data handed over through setCallBundle and read once by receivePush, which clears it
     * when it starts a call.
     */
    static Bundle callInfo;
    /**
     * Written only by setPermission from the JS "agree" flag.
     */
    public static boolean permissioned = false;
    /**
     * Passed as the flags argument of moveTaskToFront in exitMeeting.
     */
    private static final int flag = 0x01;
    /**
     * Counts FileUtils.copy calls that have started but not yet reported to copyListener.
     * onActivityResult increments it before each copy, and uploadFile blocks until it is back to
     * 0.
     */
    private AtomicInteger copyCount = new AtomicInteger(0);
    /**
     * Monitor that guards the copyCount wait in uploadFile and the notifyAll in copyListener.
     */
    private final Object object = new Object();
    public static VisPlugin visPlugin;
    /**
     * Reply target for the call started by callUser. handleCall uses it once and clears it, and
     * onHide clears it without replying. While it is null, handleCall fires a global event
     * instead.
     */
    private UniJSCallback jsCallback;

    /**
     * Request codes must differ from each other and from CAMERARequest (1000) and CAMERARequest +
     * 1 (1001), because onActivityResult tells the flows apart only by this number.
     */
    private static final int idCardCode = 1009;
    private static final int coverCode = 1010;
    @SuppressLint("UnsafeIntentLaunch")
    @UniJSMethod(uiThread = true)
    public void selectFile(JSONObject data,UniJSCallback callback){
        fileJsCallback =  callback;
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Intent intent = new Intent(activity, ProxyActivity.class);
        intent.putExtra("type","0");
        activity.startActivityForResult(intent,CAMERARequest);
    }

    private static final int CAMERARequest = 1000;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 相机权限
        if (requestCode == CAMERARequest) {
            // An empty grantResults array, as when the request is cancelled, counts as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                realTP();
            } else{
                fileJsCallback = null;
            }
        }
    }

    /**
     * Shared by selectFile and takePhoto, so a new call of either replaces the callback of one
     * still pending.
     */
    private UniJSCallback fileJsCallback;
    private static final int fileCode = 1012;
    private static final int resCode = 1011;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the selectFile picker. resultCode is not checked here, and a null Intent
        // produces no reply.
        if (requestCode == CAMERARequest) {
            if(data != null){
                // 直接选择，没有裁剪，系统直接结束掉
                Uri uri = data.getData();
                // Multi-select pickers return their items in ClipData rather than in getData, so a
                // null single URI means checking the clip.
                if(uri == null){
                    ClipData clipData = data.getClipData();
                    if(clipData != null){
                        CaseReportModel[] reportModels = new CaseReportModel[clipData.getItemCount()];
                        for(int i = 0;i<clipData.getItemCount();i++){
                            Uri uri1 = clipData.getItemAt(i).getUri();
                            CaseReportModel report = FileUtils.getFileRealNameFromUri(mUniSDKInstance.getContext(), uri1);
                            // The count is raised before the copy starts, so uploadFile can never
                            // see 0 while this copy is still running. copyListener lowers it when
                            // the copy succeeds or fails.
                            copyCount.incrementAndGet();
                            FileUtils.copy(mWXSDKInstance.getContext(), uri1, report.name, copyListener);
                            report.path = Uri.fromFile(new File(mWXSDKInstance.getContext().getCacheDir().getAbsolutePath(), report.name)).toString();
                            reportModels[i] = report;
                        }
                        // 有可能为null
                        if(fileJsCallback != null){
                            JSONObject res = new JSONObject();
                            res.put("data",reportModels);
                            fileJsCallback.invoke(res);
                        }
                    }
                }else{
                    if(fileJsCallback != null){
                        JSONObject res = new JSONObject();
                        // Single selection takes the same steps as one clip item: read its name
                        // and metadata, start the copy into the cache, and reply with the cache
                        // path.
                        CaseReportModel model = FileUtils.getFileRealNameFromUri(mUniSDKInstance.getContext(), uri);
                        copyCount.incrementAndGet();
                        FileUtils.copy(mWXSDKInstance.getContext(), uri, model.name, copyListener);
                        model.path = Uri.fromFile(new File(mWXSDKInstance.getContext().getCacheDir().getAbsolutePath(), model.name)).toString();
                        res.put("data",model);
                        fileJsCallback.invoke(res);
                    }
                }
            }
        }else if(requestCode == CAMERARequest + 1){
            if(resultCode == Activity.RESULT_OK){
                if(fileJsCallback != null){
                    JSONObject res = new JSONObject();
                    res.put("data",FileUtils.getFileRealNameFromUri(mUniSDKInstance.getContext(), imageUri));
                    fileJsCallback.invoke(res);
                }
            }
        }else if(requestCode == idCardCode){
            if(resultCode == Activity.RESULT_OK){
                // The id card activity returns a "data" string and an int "code". A missing code
                // becomes 0.
                String data1 = data.getStringExtra("data");
                int code = data.getIntExtra("code",0);
                if(idCardCallBack != null){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("data",data1);
                    jsonObject.put("code",code);
                    idCardCallBack.invoke(jsonObject);
                }
            }
        }else if(requestCode == coverCode){
            if(resultCode == Activity.RESULT_OK){
                String path = data.getStringExtra("path");
                if(coverCallBack != null && !TextUtils.isEmpty(path)){
                    JSONObject res = new JSONObject();
                    res.put("path", Uri.fromFile(new File(path)).toString());
                    coverCallBack.invoke(res);
                }
                coverCallBack = null;
            }
        }else if(requestCode == resCode){
            // A video was picked in chooseFile. Without a URI, JS gets code -1 at once. Otherwise
            // UploadActivity gets the URI plus the upload settings that chooseFile saved, and
            // fileCallBack stays set for the later result.
            if(resultCode == Activity.RESULT_OK && data != null){
                Uri uri = data.getData();
                if(uri == null && fileCallBack != null){
                    JSONObject res = new JSONObject();
                    res.put("code",-1);
                    fileCallBack.invoke(res);
                    fileCallBack = null;
                    return;
                }
                Activity activity = (ComponentActivity)mUniSDKInstance.getContext();
                Intent intent2 = new Intent(activity, UploadActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent2.putExtra("uri",uri);
                intent2.putExtra("createId",resCreateId);
                intent2.putExtra("token",resToken);
                intent2.putExtra("addUrl",resAddUrl);
                intent2.putExtra("delUrl",resDelUrl);
                intent2.putExtra("uploadUrl",resUploadUrl);
                intent2.putExtra("initUrl",resInitUrl);
                activity.startActivity(intent2);
            }
        }else if(requestCode == fileCode){
            JSONObject jsonObject = new JSONObject();
            if(resultCode == Activity.RESULT_OK){
                // A missing "code" extra counts as -1, a failure. Only 0 shows the success toast,
                // and a cancelled result replies code -1.
                int code = data.getIntExtra("code",-1);
                jsonObject.put("code",code);
                if(code == 0){
                    getToast().show("上传成功","success");
                }else{
                    getToast().show("上传失败","error");
                }
            }else{
                jsonObject.put("code",-1);
            }
           if(fileCallBack != null){
               fileCallBack.invoke(jsonObject);
               fileCallBack = null;
           }
        }
    }
    
    /**
     * Reports an upload result from any thread. The work is posted to the activity's UI thread,
     * where the toast and the callback run. Clearing fileCallBack means only the first of this
     * method and the fileCode result replies to JS.
     */
    public void uploadResState(int code){
        ((Activity)mUniSDKInstance.getContext()).runOnUiThread(()->{
            if(code == 0){
                getToast().show("上传成功","success");
            }else{
                getToast().show("上传失败","error");
            }
            if(fileCallBack != null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code",code);
                fileCallBack.invoke(jsonObject);
                fileCallBack = null;
            }
        });
    }
    private Uri imageUri;
    /**
     * Both outcomes lower the count, so a failed copy cannot leave uploadFile waiting forever.
     * notifyAll runs inside synchronized because the waiter holds the same monitor.
     */
    private FileUtils.CopyListener copyListener = new FileUtils.CopyListener() {
        @Override
        public void onSuccess() {
            synchronized (object){
                if(copyCount.decrementAndGet() == 0){
                    object.notifyAll();
                };
            }
        }

        @Override
        public void onFail() {
            synchronized (object){
                if(copyCount.decrementAndGet() == 0){
                    object.notifyAll();
                }
            }
        }
    };

    /**
     * Runs off the UI thread, so the blocking wait does not freeze the screen. The while loop
     * checks the count again after each wakeup, and an interrupt is only logged before the wait
     * resumes. Once no copies remain, UploadHelper.upload is called.
     */
    @UniJSMethod(uiThread = false)
    public void uploadFile(JSONObject data,final UniJSCallback callback){
        synchronized (object){
            while(copyCount.get() != 0){
                try {
                    object.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        UploadHelper.upload(data, mUniSDKInstance.getContext(), callback);
    }

    private PushModel model;

    /**
     * Delivers a call outcome by one of two routes. A call from callUser answers its own callback,
     * for example {action:"reject", userId:"42"}. A call from receivePush has no callback, so JS
     * gets the global event "handleCall" with userId, action, url and scene. In both cases model
     * is cleared so a new call can ring.
     */
    public void handleCall(String action){
        if(jsCallback != null){
            JSONObject data = new JSONObject();
            data.put("action",action);
            data.put("userId",model.userId);
            jsCallback.invoke(data);
            jsCallback = null;
        }else{
            HashMap<String,Object> data = new HashMap<>();
            data.put("userId",model.userId);
            data.put("action",action);
            data.put("url",model.url);
            data.put("scene",model.scene);
            mUniSDKInstance.fireGlobalEventCallback("handleCall",data);
        }
        model = null;
    }

    /**
     * The kick dialog and the ordinary dialog are cached separately, so a kick notice never reuses
     * the other dialog's instance.
     */
    private VisDialog kickDialog;

    private VisDialog visDialog;

    private PushReceiver pushReceiver;

    @UniJSMethod(uiThread = true)
    public void callUser(JSONObject data, UniJSCallback callback){
        // A non-null model means a call is already ringing. A second request is answered "busy" on
        // its own callback and does not replace the current call.
        if(model != null){
            JSONObject res = new JSONObject();
            res.put("action","busy");
            callback.invoke(res);
            return;
        }
        // Fields from JS are copied into a fresh PushModel. url is not set here, so it stays null
        // for calls started this way.
        jsCallback = callback;
        String avatar = data.getString("avatar");
        String firstName = data.getString("firstName");
        String userId = data.getString("userId");
        String username = data.getString("username");
        String scene = data.getString("scene");
        model = new PushModel();
        model.userId = userId;
        model.firstName = firstName;
        model.avatar = avatar;
        model.username = username;
        model.scene = scene;
        realCall();
    }

    /**
     * Needs model to be set already: it starts vibration and the ring tone, makes this module the
     * overlay's click listener, and shows the overlay for model.
     */
    private void realCall(){
        vibrateAndRing();
        PushManagerByWindowManager.getInstance()
                .setPushClickListener(this)
                .show(mUniSDKInstance.getContext(),model);
    }

    @UniJSMethod(uiThread = true)
    public void cancelUser(JSONObject data, UniJSCallback callback){
        // Vibration and ring stop even when no call is pending. model is not cleared here; onHide
        // or handleCall does that.
        cancelVibrateAndRing();
        if(model == null)
            return;
        PushManagerByWindowManager.getInstance().hide();
    }

    @Override
    public void onHide() {
        model = null;
        jsCallback = null;
    }

    @Override
    public void onReject() {
        // Ringing stops before the outcome is reported, both here and in onResolve.
        cancelVibrateAndRing();
        handleCall("reject");
    }

    @Override
    public void onResolve() {
        cancelVibrateAndRing();
        handleCall("resolve");
    }

    @UniJSMethod(uiThread = true)
    public void downLoadZip(JSONObject data,final UniJSCallback callback){
        UploadHelper.downLoadZip(data, mUniSDKInstance.getContext(), callback);
    }
    @UniJSMethod(uiThread = true)
    public void takePhoto(JSONObject data,final UniJSCallback callback){
        // The callback is saved first so the permission path can reply later. If the rationale
        // should be shown, the method only shows a toast and returns with no reply, and the
        // callback stays stored. Otherwise the permission request resumes in
        // onRequestPermissionsResult.
        fileJsCallback =  callback;
        Context context = mUniSDKInstance.getContext();
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            Activity activity = (Activity) context;
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.CAMERA)){
                Toast.makeText(context,"请先授予VIS相机权限",Toast.LENGTH_SHORT).show();
            }else{
                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CAMERA},CAMERARequest);
            }
            return;
        }
        realTP();
    }

    private void realTP(){
        // The output name comes from the current time in milliseconds, for example 1234.jpg. An
        // old file with the same name is deleted so the capture writes a fresh one.
        String fileName = System.currentTimeMillis()+".jpg";
        Context context = mUniSDKInstance.getContext();

        File outputImage = new File(context.getCacheDir(),fileName);
        try {
            if(outputImage.exists()){
                outputImage.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The authority is the package name plus ".dc.fileprovider", and it must match a provider
        // the app declares. imageUri is kept in a field because onActivityResult reads it when the
        // capture returns.
        imageUri = FileProvider.getUriForFile(context,
                context.getPackageName()+".dc.fileprovider", outputImage);

        Activity activity = (Activity) mUniSDKInstance.getContext();
        Intent intent = new Intent(activity, ProxyActivity.class);
        intent.putExtra("type","1");
        intent.putExtra("uri",imageUri.toString());
        activity.startActivityForResult(intent,CAMERARequest+1);
    }

    @UniJSMethod(uiThread = false)
    public void savePdf(JSONObject data,final UniJSCallback callback){
        UploadHelper.savePdf(data, mUniSDKInstance.getContext(), callback);
    }

    /**
     * The pattern alternates off and on times in ms, starting with off, and repeat index 2 loops
     * from the third entry. The phone waits 1000, vibrates 1000, waits 2000, vibrates 1000, then
     * repeats wait 2000 and vibrate 1000 until cancelVibrateAndRing.
     */
    public void vibrateAndRing() {
        Context context = mUniSDKInstance.getContext();
        //获取系统震动服务
        Vibrator v = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
        //开始震动 参数2：int repeat 参数为震动排列的顺序  数字为数组中的震动索引
        v.vibrate(new long[]{1000, 1000, 2000,1000}, 2);
        MediaUtil.playRing(context);
    }

    public void cancelVibrateAndRing() {
        // Stops both the ring tone and the looping vibration.
        MediaUtil.stopRing();
        ((Vibrator) mUniSDKInstance.getContext().getSystemService(Service.VIBRATOR_SERVICE)).cancel();
    }

    @UniJSMethod(uiThread = false)
    public void vibrate(JSONObject data,final UniJSCallback callback){
        vibrateAndRing();
    }

    @UniJSMethod(uiThread = false)
    public void cancelVibrate(JSONObject data,final UniJSCallback callback){
        cancelVibrateAndRing();
    }

    @UniJSMethod(uiThread = false)
    public void sendNativeEvent(String event, JSONObject data, final UniJSCallback callback) {
        try {
            switch (event) {
                case "call":
                    String method = data.getString("method");
                    if (method.equals("join"))
                    {
                        // If the SDK already holds a meeting activity, its task is moved forward
                        // instead of starting a second meeting.
                        Activity mActivity = WySdk.getInstance().getMeetingActivity();
                        if(mActivity != null){
                            ActivityManager am = (ActivityManager)mUniSDKInstance.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                            am.moveTaskToFront(mActivity.getTaskId(),0x1);
                            return;
                        }
                        Activity activity = ((Activity)mUniSDKInstance.getContext());
                        // The SDK is initialised with the JS "url" before the meeting Intent is
                        // built.
                        WySdk.getInstance().init(activity.getApplicationContext(),data.getString("url"));
                        Bundle bundle = new Bundle();
                        String serial = data.getString("serial");
                        String nickName = data.getString("nickName");
                        String meetingName = data.getString("meetingName");
                        String userId = data.getString("userId");
                        String avatarUrl = data.getString("avatarUrl");
                        String property = data.getString("property");
                        String activityId = data.getString("activityId");
                        String conName = data.getString("conName");
                        String operationRoomId = data.getString("operationRoomId");
                        String time = data.getString("activityTime");
                        // Empty or null conName and operationRoomId become "", and avatarUrl is
                        // replaced only when it is null.
                        if(TextUtils.isEmpty(conName)){
                            conName = "";
                        }
                        if(TextUtils.isEmpty(operationRoomId)){
                            operationRoomId = "";
                        }
                        if(avatarUrl == null){
                            avatarUrl = "";
                        }
                        boolean hasVideo = data.getBooleanValue("video");
                        boolean openAudio = data.getBooleanValue("audio");
                        // MUTEAUDIO is the inverse of "speaker", and getBooleanValue gives false
                        // for a missing key. So a request without "speaker" starts muted, and
                        // speaker:true gives MUTEAUDIO false.
                        boolean muteAudio = !data.getBooleanValue("speaker");
                        boolean showMdt = data.getBooleanValue("showMDT");
                        boolean watchApplication = data.getBooleanValue("watchApplication");
                        // 是否正在会议
                        boolean isMeeting = data.getBooleanValue("isMeeting");
                        int cameraIndex = data.getIntValue("cameraIndex");
                        bundle.putString(USERID, userId);
                        bundle.putString(NICKNAME, nickName);
                        bundle.putString(SERIALID, serial);
                        // The role is always "presenter" and password checking is always off,
                        // whatever JS sends.
                        bundle.putString(ROLE, "presenter");
                        bundle.putBoolean(CHECKPWD, false);
                        bundle.putBoolean(OPENAUDIO, openAudio);
                        bundle.putBoolean(MUTEAUDIO, muteAudio);
                        bundle.putBoolean(HASVIDEO, hasVideo);
                        bundle.putBoolean(SHOWMDT,showMdt);
                        bundle.putBoolean(WATCHAPPLICATION,watchApplication);
                        bundle.putBoolean(ISMEETING,isMeeting);
                        bundle.putInt(CAMERAINDEX,cameraIndex);
                        bundle.putString(PROPERTY, property);
                        bundle.putString(MEETINGNAME, meetingName);
                        bundle.putString(ACTIVITYID, activityId);
                        bundle.putString(CONNAME, conName);
                        bundle.putString(ACTIVITYTIME, time);
                        bundle.putString(AVATAR_URL, avatarUrl);
                        bundle.putString("operationRoomId", operationRoomId);
                        // The host activity's requested orientation is passed on so the meeting
                        // can use the same one.
                        bundle.putInt(ORIENTATION,((Activity) mUniSDKInstance.getContext()).getRequestedOrientation());
                        Intent intent = null;
                        // A running meeting opens VISMeeting. Otherwise the VisMedActivity class
                        // is looked up by name, and VISMeeting is used if that lookup fails.
                        if (isMeeting) {
                            intent = new Intent(mUniSDKInstance.getContext(), VISMeeting.class);
                        } else {
                            Class<?> clazz = VISMeeting.class;
                            try {
                                clazz = Class.forName("info.emm.weiyicloud.vismed.VisMedActivity");
                            } catch (Exception e) {
                                clazz = VISMeeting.class;
                            }
                            intent = new Intent(mUniSDKInstance.getContext(), clazz);
                        }
                        intent.putExtras(bundle);
                        // NEW_TASK with CLEAR_TASK starts the meeting in a cleared task of its
                        // own.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mUniSDKInstance.getContext().startActivity(intent);
                    }
                    break;
                case "finish":
                    // Finishing the meeting is optional, but the empty-object reply is always
                    // sent.
                    Activity meetingActivity = WySdk.getInstance().getMeetingActivity();
                    if (meetingActivity != null)
                        meetingActivity.finish();
                    callback.invoke(new JSONObject());
                    return;
                case "scan":
                    final Activity activity = (Activity) mUniSDKInstance.getContext();
                    // Before the scanner starts, the static clazz field of FinalRInit is set by
                    // reflection to the com.weiyi.vismed.R class. If the field or the class is
                    // missing, the outer catch logs it and JS gets no reply.
                    Field field3 = FinalRInit.class.getDeclaredField("clazz");
                    field3.setAccessible(true);
                    field3.set(null, Class.forName("com.weiyi.vismed.R"));
                    ScanRequest scanRequest = new ScanRequest();
                    try {
                        // The scan type defaults to QRCODE. A "type" that equals an enum name,
                        // such as "BARCODE", overrides it, and any other value keeps QRCODE.
                        scanRequest.setTranslucentStatusBar(true);
                        scanRequest.setScanType(ScanRequest.ScanType.QRCODE);
                        if (data.containsKey("type")) {
                            String qrType = data.getString("type");
                            if (!TextUtils.isEmpty(qrType)) {
                                if (ScanRequest.ScanType.BARCODE.name().equals(qrType)) {
                                    scanRequest.setScanType(ScanRequest.ScanType.BARCODE);
                                }
                                if (ScanRequest.ScanType.QRCODE.name().equals(qrType)) {
                                    scanRequest.setScanType(ScanRequest.ScanType.QRCODE);
                                }
                            }
                        }
                        if (data.containsKey("hideAlbum")) {
                            // hideAlbum:true turns album picking off in the scanner.
                            boolean isCanAlbum = data.getBoolean("hideAlbum");
                            scanRequest.setNotSupportAlbum(isCanAlbum);
                        }
                        //设置识别类型
                        scanRequest.setRecognizeType(ScanRequest.RecognizeType.BAR_CODE
                                , ScanRequest.RecognizeType.QR_CODE
                                , ScanRequest.RecognizeType.DM_CODE
                                , ScanRequest.RecognizeType.PDF417_Code);
                    } catch (Exception e) {
                        // A failure while building the request replies resp_code 11 with the
                        // exception text and skips the scanner.
                        JSONObject result = new JSONObject();
                        result.put("resp_code", 11);
                        result.put("resp_message", "input param error: " + e);
                        callback.invoke(result);
                        return;
                    }
                    MPScan.startMPaasScanActivity(activity, scanRequest, new ScanCallback() {
                        @Override
                        public void onScanResult(boolean status, final Intent intent) {
                            // A false status, as when the user backs out, replies resp_code 10.
                            if (!status) {
                                JSONObject result = new JSONObject();
                                result.put("resp_code", 10);
                                result.put("resp_message", "processed back");
                                callback.invoke(result);
                                return;
                            }
                            // The result is handled on the activity's UI thread. A data URI
                            // replies resp_code 1000 with the URI string as resp_result, and a
                            // missing one replies resp_code 11.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (intent != null && intent.getData() != null) {

                                        String scanRes = intent.getData().toString();
                                        JSONObject result = new JSONObject();
                                        result.put("resp_code", 1000);
                                        result.put("resp_message", "success");
                                        result.put("resp_result", scanRes);
                                        callback.invoke(result);
                                    } else {
                                        JSONObject result = new JSONObject();
                                        result.put("resp_code", 11);
                                        result.put("resp_message", "url is null");
                                        callback.invoke(result);
                                    }
                                }
                            });
                        }
                    });
                    return;
                default:
                    return;
            }
            JSONObject res = new JSONObject();
            res.put("err", 0);
            res.put("errMsg", "success");
            callback.invoke(res);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    public void hasNotchInScreen(final UniJSCallback callback) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        // json数据
        boolean notch = Notch.hasNotchInScreen(activity);
        JSONObject data = new JSONObject();
        data.put("data",notch);
        callback.invoke(data);
    }

    @UniJSMethod(uiThread = false)
    public void visShare(JSONObject data,final UniJSCallback callback) {
        String provider = data.getString("provider");
        String title = data.getString("title");
        String webpageUrl = data.getString("webpageUrl");
        String content = data.getString("content");
        String type = data.getString("type");
        Context context = mUniSDKInstance.getContext();
        int resId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        WxShareUtils.shareWeb(context,webpageUrl,title,content,bitmap);
    }

    /**
     * BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, and
     * callers test for that null.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] decodedString = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @UniJSMethod(uiThread = false)
    public void shareBase64(JSONObject data,final UniJSCallback callback) {
        String s = data.getString("base64");
        // data:image/jpeg;base64, 前置
        if(s.contains(",")){
            s = s.substring(s.indexOf(",") + 1);
        }
        Bitmap bitmap = base64ToBitmap(s);
        // A payload that does not decode to an image is only logged, and nothing is shared.
        if (bitmap != null) {
            WxShareUtils.shareImg(mUniSDKInstance.getContext(), bitmap);
        }else {
            Log.d("shareLog","base64ToBitmap fail ");
        }
    }

    private VisToast viSToast;

    /**
     * Built once, on first use, for the activity that is current at that moment, and reused after
     * that. "系统异常" is only the builder's default message, since show passes its own.
     */
    private VisToast getToast(){
        if(viSToast == null){
            Activity context = (Activity)mUniSDKInstance.getContext();
            viSToast = new VisToast.Builder().message("系统异常").build(context);
        }
        return viSToast;
    }
    @UniJSMethod
    public void showToast(JSONObject data,final UniJSCallback callback){
        getToast().show(data.getString("message"),data.getString("type"));
    }

    @UniJSMethod
    public String getDeviceID(){
        try {
            String id = Settings.Secure.getString(mUniSDKInstance.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return id;
        } catch (Throwable e) {
        }
        return "";
    }

    @UniJSMethod
    public void showModal(JSONObject data,final UniJSCallback onConfirm,
                          final UniJSCallback onCancel){
        // "kick":"1" picks the kick dialog, and any other value picks the ordinary one. Each is
        // created on first use for the current activity.
        VisDialog dialog;
        if(TextUtils.equals(data.getString("kick"),"1")){
            if(kickDialog == null){
                kickDialog = new VisDialog((Activity)mUniSDKInstance.getContext());
            }
            dialog = kickDialog;
        }else{
            if(visDialog == null){
                visDialog = new VisDialog((Activity)mUniSDKInstance.getContext());
            }
            dialog = visDialog;
        }
        // Both buttons answer their own JS callback with a null payload.
        dialog.init(data,new VisDialog.PopupListener() {
            @Override
            public void onCancel() {
                onCancel.invoke(null);
            }

            @Override
            public void onConfirm() {
                onConfirm.invoke(null);
            }
        });
        dialog.show();
        // Each call to showModal also ends any open meeting and brings the host task forward after
        // the dialog is shown.
        exitMeeting();
    }

    @UniJSMethod
    public void log(JSONObject data){
        // The first non-empty value of message, data, str or title is logged. For example,
        // {"str":"x"} logs "log: x".
        String message = data.getString("message");
        if(TextUtils.isEmpty(message))
            message = data.getString("data");
        if(TextUtils.isEmpty(message))
            message = data.getString("str");
        if(TextUtils.isEmpty(message))
            message = data.getString("title");
        Log.d(TAG, "log: "+ message);
    }

    /**
     * 退出正在参与的会议
     */
    private void exitMeeting(){
        // 退出正在参与的会议
        Activity mActivity = WySdk.getInstance().getMeetingActivity();
        if(mActivity != null){
            mActivity.finish();
        }

        // After the meeting activity is finished, the host activity's task is moved to the front,
        // if there is a host activity.
        Activity activity = (Activity)mUniSDKInstance.getContext();
        if(activity != null){
            ActivityManager am = (ActivityManager)mUniSDKInstance.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(activity.getTaskId(),flag);
            return;
        }
    }

    @UniJSMethod
    public void isInMeeting(JSONObject data,UniJSCallback confirm){
        Activity mActivity = WySdk.getInstance().getMeetingActivity();
        // The state is read before the optional exit, so the reply shows whether a meeting was
        // open when the call arrived. JS receives 1 or 0.
        boolean inMeeting = mActivity != null && !mActivity.isFinishing();
        if(TextUtils.equals(data.getString("exit"),"1")){
            exitMeeting();
        }
        confirm.invoke(inMeeting ? 1 : 0);
    }

    @UniJSMethod
    public void getDeviceInfo(JSONObject data,UniJSCallback callback){
        String brand = Build.BRAND;
        String model = Build.MODEL;
        JSONObject res = new JSONObject();
        res.put("brand",brand);
        res.put("deviceId","");
        res.put("deviceModel",model);
        callback.invoke(res);
    }

    @UniJSMethod
    public void setPermission(JSONObject data){
        // Sets the static permissioned flag from "agree".
        permissioned = data.getBoolean("agree");
    }

    // 身份证识别
    private UniJSCallback idCardCallBack;
    @UniJSMethod
    @SuppressLint("UnsafeIntentLaunch")
    public void idCard(JSONObject data,UniJSCallback callback){
        // CameraActivity is loaded by name. The callback is stored only once the Intent exists,
        // and a missing class is thrown again as a RuntimeException to the caller.
        String url = data.getString("url");
        String code = data.getString("code");
        Activity activity = (Activity) mUniSDKInstance.getContext();
        try {
            Intent intent = new Intent(activity, Class.forName("com.weiyi.vismed.CameraActivity"));
            intent.putExtra("url",url);
            intent.putExtra("code",code);
            idCardCallBack = callback;
            activity.startActivityForResult(intent,idCardCode);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    // 视频封面
    private UniJSCallback coverCallBack;
    @UniJSMethod
    public void uploadCover(JSONObject data,UniJSCallback callback){
        coverCallBack = callback;
        String path = data.getString("path");
        String name = data.getString("name");
        Activity activity = (Activity)mUniSDKInstance.getContext();
        Intent intent = new Intent(activity, CoverActivity.class);
        intent.putExtra("path",path);
        intent.putExtra("name",name);
        activity.startActivityForResult(intent,coverCode);
    }

    /**
     * Upload settings from chooseFile, kept until a video is picked and then handed to
     * UploadActivity. They start as empty strings.
     */
    private String resCreateId = "",resToken = "",resAddUrl = "",resDelUrl = "",resInitUrl = "",resUploadUrl = "";
    private UniJSCallback fileCallBack;
    @UniJSMethod
    public void chooseFile(JSONObject data,UniJSCallback callback){
        fileCallBack = callback;
        resCreateId = data.getString("createId");
        resToken = data.getString("token");
        resAddUrl = data.getString("addUrl");
        resUploadUrl = data.getString("uploadUrl");
        resDelUrl = data.getString("delUrl");
        resInitUrl = data.getString("initUrl");
        // 打开视频选择
        Activity activity = (ComponentActivity)mUniSDKInstance.getContext();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("video/mp4");
        activity.startActivityForResult(intent, resCode);
    }

    @UniJSMethod
    public void downloadRes(JSONObject data,UniJSCallback callback){
        Activity activity = (ComponentActivity)mUniSDKInstance.getContext();
        JSONArray arr = data.getJSONArray("data");
        List<ResUploadModel> res = arr.toJavaList(ResUploadModel.class);
        DownloadManager.get().setTasks(res);
        Intent intent = new Intent(activity, DownLoadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }


    @UniJSMethod
    public void startScan(JSONObject data){
        String url = data.getString("src");
        Context context = mUniSDKInstance.getContext();
        try {
            if(myReceiver == null){
                myReceiver = new MyReceiver();
                ContextCompat.registerReceiver(context,myReceiver,
                        new IntentFilter("com.weiyi.vismed.visplugin.scan"),ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            Intent intent = new Intent(context, Class.forName("com.weiyi.vismed.WebViewActivity"));
            intent.putExtra("src",url);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "start error ", new Exception(e));
        }
    }
    @UniJSMethod
    public void evalScan(JSONObject data){
        // Sends the JS string as "message" on the "com.weiyi.vismed.webview.scan" action. That
        // differs from the action MyReceiver listens on, so this module does not receive its own
        // broadcast.
        String str = data.getString("str");
        Intent intent = new Intent("com.weiyi.vismed.webview.scan");
        intent.putExtra("message",str);
        mUniSDKInstance.getContext().sendBroadcast(intent);
    }

    @Override
    public void onActivityDestroy() {
        // Unregisters the scan receiver so it does not outlive the activity, and nulls it so a
        // later startScan registers again.
        super.onActivityDestroy();
        if(myReceiver != null){
            mUniSDKInstance.getContext().unregisterReceiver(myReceiver);
            myReceiver = null;
        }
    }

    @UniJSMethod(uiThread = true)
    public void EdgeToEdge(JSONObject data){
        boolean showStatus = false;
        if(data != null){
            showStatus = data.getBooleanValue("value");
        }
        Activity activity = (Activity)mUniSDKInstance.getContext();
        if(activity == null || activity.isFinishing() || activity.isDestroyed()){
            return;
        }
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window,false);
        WindowInsetsControllerCompat controllerCompat = WindowCompat.getInsetsController(window,window.getDecorView());
        if(showStatus){
            window.setNavigationBarColor(Color.TRANSPARENT);
            controllerCompat.hide(WindowInsetsCompat.Type.systemBars());
        }else{
            window.setNavigationBarColor(Color.WHITE);
            controllerCompat.show(WindowInsetsCompat.Type.systemBars());
            // Layout-behind is applied again after the show request has been processed, and only
            // if the activity is still alive and has a window.
            window.getDecorView().post(()->{
                if(activity.isFinishing() || activity.isDestroyed())
                    return;
                Window window1 = activity.getWindow();
                if(window1 == null)
                    return;
                WindowCompat.setDecorFitsSystemWindows(window1,false);
            });
        }
    }

    /**
     * Rewrites every queued download in the runtime's download manager so that it lands in
     * UploadHelper.DOWNLOAD_PATH. For example, "a/b/c.zip" becomes "file://" + DOWNLOAD_PATH +
     * "/c.zip". Any failure is only logged, and no reply is sent.
     */
    @UniJSMethod
    public void reflect(UniJSCallback callback) {
        try {
            // The download manager singleton is read from its private static field.
            Field field = DownloadJSMgr.class.getDeclaredField("mDownloadJSMgr");
            field.setAccessible(true);
            DownloadJSMgr manager = (DownloadJSMgr)field.get(null);
            Collection<Object> tasks = manager.mAppsDownloadTasks.values();
            for (Object task: tasks) {
                // Each task keeps its downloads in a private mList, which is read by reflection.
                Field listF = task.getClass().getDeclaredField("mList");
                listF.setAccessible(true);
                ArrayList<JsDownload> downs= (ArrayList<JsDownload>) listF.get(task);
                for (int i = 0; i < downs.size(); i++){
                    JsDownload item = downs.get(i);
                    Class<?> itemClazz = item.getClass();
                    Field fileF = itemClazz.getDeclaredField("mFileName");
                    fileF.setAccessible(true);
                    String value = (String)fileF.get(item);
                    String name = value.substring(value.lastIndexOf("/") + 1);
                    fileF.set(item,"file://"+ UploadHelper.DOWNLOAD_PATH + File.separator +name);
                    Field pathF = itemClazz.getDeclaredField("mParentPath");
                    pathF.setAccessible(true);
                    // The parent path is set to the same directory as the new file name, so both
                    // fields point to one place.
                    pathF.set(item,UploadHelper.DOWNLOAD_PATH);
                }
            }
            // JS gets an empty object only after every task has been rewritten.
            callback.invoke(new JSONObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod
    public void alertInput(JSONObject data,UniJSCallback callback){
        String msg = data.getString("msg");
        Context context = mUniSDKInstance.getContext();
        EditText editText = new EditText(context);
        if(Build.VERSION.SDK_INT >= 29){
            // setTextCursorDrawable exists only from API 29, so older devices keep the default
            // cursor.
            editText.setTextCursorDrawable(R.drawable.cursor_color);
        }
        editText.getBackground().setColorFilter(Color.parseColor("#0094c8"), PorterDuff.Mode.SRC_ATOP);
        editText.setText(msg);
        editText.setHint("请输入内容");
        AlertDialog mAlertDialog = new AlertDialog.Builder(context,
                R.style.InputAlertTheme).setView(editText)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null).create();
        mAlertDialog.show();
        // The button is looked up only after show(), since AlertDialog creates its buttons then.
        // Setting the listener directly replaces the builder's default, so the dialog is closed
        // only through the explicit dismiss.
        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String txtSearch = editText.getText().toString().trim();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data",txtSearch);
            callback.invoke(jsonObject);
            mAlertDialog.dismiss();
        });
        editText.requestFocus();
        // The keyboard is forced open together with the focused field.
        mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Stores the call data that receivePush reads later, shared by every instance through the
     * static field.
     */
    public static void setCallBundle(Bundle bundle){
        callInfo = bundle;
    }
    /**
     * Sequence number for alias calls. setAlias uses the current value, and uninitPush uses it and
     * then increments it, so the next setAlias uses a new number.
     */
    AtomicInteger seq = new AtomicInteger(1);
    @UniJSMethod
    public void initPush(JSONObject data){
        JPushInterface.setDebugMode(true);
        Context context = mUniSDKInstance.getContext();
        if(JPushInterface.isPushStopped(context)){
            JPushInterface.resumePush(context);
        }else{
            JPushInterface.init(context);
        }
        Log.d("JIGUANG", "RegistrationID: " + JPushInterface.getRegistrationID(mUniSDKInstance.getContext()));
    }

    @UniJSMethod
    public void receivePush(JSONObject data){
        if(callInfo != null){
            String action = callInfo.getString("com.weiyi.vismed.action");
            if(TextUtils.isEmpty(action))
                return;
            switch (action){
                case "start":
                    //唤醒开始启动呼叫
                    if(model != null)
                        return;
                    String avatar = callInfo.getString("avatar");
                    String firstName = callInfo.getString("firstName");
                    String userId = callInfo.getString("userId");
                    String username = callInfo.getString("username");
                    String scene = callInfo.getString("scene");
                    String url = callInfo.getString("url");
                    if(TextUtils.isEmpty(firstName) && username != null){
                        firstName = username.substring(0,1);
                    }
                    callInfo = null;
                    model = new PushModel();
                    model.userId = userId;
                    model.firstName = firstName;
                    model.avatar = avatar;
                    model.username = username;
                    model.scene = scene;
                    model.url = url;
                    realCall();
                    break;
            }
        }
    }
    @UniJSMethod
    public void setAlias(JSONObject data){
        String alias = data.getString("alias");
        // Sets the alias with the current sequence number, without advancing it.
        JPushInterface.setAlias(mUniSDKInstance.getContext(),seq.get(),alias);
    }
    @UniJSMethod
    public void uninitPush(JSONObject data){
        // Deletes the alias with the current sequence number, then advances it.
        JPushInterface.deleteAlias(mUniSDKInstance.getContext(),seq.getAndIncrement());
    }
}
