/*
 * Moves files between the app and HTTP endpoints through one shared OkHttp client: a single
 * multipart upload of cached files, a two-step resource upload (register a uuid, then send the
 * file), a resumable chunked upload, and downloads of zip, pdf and video content into a
 * Downloads/VIS folder. The chunked path starts at initSlice, which asks the server for a task id,
 * chunk size and chunk count. initChunk then queues each unfinished chunk on a four-thread pool,
 * where uploadChunk posts it synchronously. Pause, resume and clearTask share the isPaused flag,
 * the synchronized calls list and the five saved s-fields, so resume works only after initSlice
 * has stored them and before remove clears them. Results reach callers through listener interfaces
 * or JS callbacks that carry a code of 0 or -1.
 */
package com.brasalio.vis_mobile.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasalio.vis_mobile.listener.IdCardListener;
import com.brasalio.vis_mobile.model.ApiResponse;
import com.brasalio.vis_mobile.model.FileData;
import com.brasalio.vis_mobile.model.FileItem;
import com.brasalio.vis_mobile.model.ResUploadModel;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class UploadHelper {
    /**
     * Holds the arguments of the latest initSlice call so that resume can restart the same chunked
     * upload. remove sets all five to null, and resume then does nothing.
     */
    private static Context sContext;
    private static ResUploadModel sModel;
    private static Map<String, String> sMap;
    private static Uri sUri;
    private static UploadHelper.ProgressRequestListenerV2 sListenerV2;
    /**
     * Four workers, so at most four chunks upload at the same time. pause shuts this pool down, so
     * initChunk and resetPause assign a new one. Because the field is public and reassigned, read
     * it each time rather than caching it.
     */
    public static ExecutorService SHARED_EXECUTOR = Executors.newFixedThreadPool(4);
    /**
     * Starts at 3 MiB (3 * 1024 * 1024 = 3145728 bytes). initSlice overwrites it with the server's
     * chunkSize. Both the byte offsets in initChunk and the chunk length in getProgressBody use
     * it.
     */
    public static long chunkSize = 3 * 1024 * 1024;
    /**
     * Volatile because pool workers and OkHttp threads read it while pause and resetPause write it
     * from the caller's thread.
     */
    public static volatile boolean isPaused = false;
    /**
     * Resolved once at class load. From API 29 on, files are written through MediaStore into
     * Downloads/VIS instead, but this path is still what the download callbacks report as data.
     */
    public static final String DOWNLOAD_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "VIS";
    private static final OkHttpClient okHttpClient;
    /**
     * Holds calls in flight so that pause and clearTask can cancel them. The static block wraps it
     * in a synchronized list because chunk workers add and remove entries concurrently.
     */
    private static List<Call> calls;


    /**
     * Holds only static members, so it has no instances.
     */
    private UploadHelper() {
    }

    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            TrustManager[] trustAllCerts = new TrustManager[]{new UploadHelper.TrustAllCerts()};
            sc.init(null, trustAllCerts, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ssfFactory;
    }

    /**
     * Sends every named file from the app cache directory in one multipart POST, each under
     * materialFiles[i], plus every other map entry as a plain form field. The map must hold files
     * (a JSON array of names), url, token and roomId. A null name ends the file loop, so later
     * names are not sent. The cache directory is emptied on both success and failure before the
     * callback runs on the UI thread, so context must be an Activity or the cast throws.
     */
    public static void upload(final JSONObject map, final Context context, final UniJSCallback callback) {
        JSONArray files = (JSONArray) map.get("files");
        Iterator it = files.iterator();
        String url = (String) map.get("url");
        String token = (String) map.get("token");
        String roomId = (String) map.get("roomId");
        MultipartBody.Builder builder = (new MultipartBody.Builder()).setType(MultipartBody.FORM);
        int index = 0;

        while (it.hasNext()) {
            String fileName = (String) it.next();
            if (fileName == null) {
                break;
            }

            // The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and
            // the whole name becomes the extension, e.g. "report" -> "report". That usually finds
            // no MIME type and falls back to application/octet-stream.
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
            String mimeType = null;
            if (!TextUtils.isEmpty(extension)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }

            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }

            RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), new File(context.getCacheDir(), fileName));
            // index counts only the files added, so parts are numbered materialFiles[0],
            // materialFiles[1], and so on in array order.
            builder.addFormDataPart("materialFiles[" + index + "]", fileName, fileBody);
            ++index;
        }

        Iterator iMap = map.keySet().iterator();

        while (iMap.hasNext()) {
            String key = (String) iMap.next();
            if (key == null) {
                break;
            }

            // Skips the control keys: roomId is added once below, url and token go into the
            // request line and header, and files became file parts. Every other value must be a
            // String, or the cast throws.
            if (!TextUtils.equals("roomId", key) && !TextUtils.equals("url", key) && !TextUtils.equals("token", key) && !TextUtils.equals("files", key)) {
                builder.addFormDataPart(key, (String) map.get(key));
            }
        }

        builder.addFormDataPart("roomId", roomId);
        RequestBody requestBody = builder.build();
        // The token is sent as the raw Authorization header value, with no scheme prefix added.
        Request request = (new okhttp3.Request.Builder()).url(url).header("Authorization", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                // This callback runs on an OkHttp thread, not the main thread, so delCacheFile
                // deletes inline and finishes before the UI callback is posted.
                UploadHelper.delCacheFile(context);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = new JSONObject();
                        result.put("code",-1);
                        callback.invoke(result);
                    }
                });

            }

            public void onResponse(Call call, Response response) {
                UploadHelper.delCacheFile(context);
                // If the body cannot be read, result stays empty, yet the callback below still
                // reports code 0 with empty data.
                String result = "";

                try {
                    result = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                final String finalResult = result;
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = new JSONObject();
                        result.put("data",finalResult);
                        result.put("code",0);
                        callback.invoke(result);
                    }
                });
            }
        });
    }

    /**
     * Asks the server at delUrl to delete one resource by posting its uuid as uuidList[]. An empty
     * or missing uuid sends nothing. The outcome is only logged, so callers get no result.
     */
    public static void delRes(Map<String, String> map) {
        String uuid = map.get("uuid");
        if (!TextUtils.isEmpty(uuid)) {
            String token = map.get("token");
            FormBody formBody = (new FormBody.Builder()).add("uuidList[]", uuid).build();
            String delUrl = map.get("delUrl");
            Request request = (new okhttp3.Request.Builder()).url(delUrl).header("Authorization", token).post(formBody).build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                    Log.d("upload_debug", "onFailure: ");
                }

                public void onResponse(Call call, Response response) throws IOException {
                    Log.d("upload_debug", "onResponse: " + response.body().string());
                }
            });
        }
    }

    /**
     * Uploads one chunk on the calling pool thread and blocks until the server answers, reporting
     * through listenerV2. It calls onSuccess only when the body parses with code 0, after
     * markChunkSuccess records the chunk in the model. It calls onFail for a non-2xx status, a
     * non-zero code, or an exception raised while not paused. The method returns at once, sending
     * nothing, if pause is already set.
     */
    private static void uploadChunk(Context context, ResUploadModel model, Map<String, String> map, String uploadTaskId, String fileId, int chunkIndex, int totalChunks, long startByte, long endByte, Uri uri, UploadHelper.ProgressRequestListenerV2 listenerV2) {
        if (!isPaused) {
            Log.d("upload_debug", "uploadChunk start: " + chunkIndex);
            String token = map.get("token");
            String initUrl = map.get("initUrl");
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.addFormDataPart("uploadTaskId", uploadTaskId);
            builder.addFormDataPart("fileId", fileId);
            builder.addFormDataPart("chunkIndex", String.valueOf(chunkIndex));
            builder.addFormDataPart("totalChunks", String.valueOf(totalChunks));
            // The body streams only this chunk's byte range from the Uri and reports progress for
            // this chunk.
            RequestBody progressBody = getProgressBody(context, model, uri, startByte, chunkIndex, totalChunks, listenerV2);
            builder.addPart(MultipartBody.Part.createFormData("file", model.name, progressBody));
            RequestBody requestBody = builder.build();
            // The chunk route is appended to the initUrl base taken from the map, the same base
            // initSlice used.
            Request request = (new okhttp3.Request.Builder()).url(initUrl + "/im/imRecord/upload/v2/chunk").header("Authorization", token).post(requestBody).build();
            Call call = okHttpClient.newCall(request);
            // Registered so that pause can cancel it mid-transfer. The finally block removes it
            // whatever the outcome.
            calls.add(call);

            try {
                Response response = call.execute();

                // The labelled blocks route three outcomes to their cleanup. On success, the code
                // breaks chunkSucceeded, then closes the body and the response at the end of
                // responseFailed. On a non-zero code, it closes the body and breaks chunkFailed.
                // On a failed status, it breaks responseFailed. Each path closes the response once
                // before leaving.
                chunkFailed:
                {
                    responseFailed:
                    {
                        try {
                            if (!response.isSuccessful()) {
                                Log.d("upload_debug", "uploadChunk fail3: ");
                                listenerV2.onFail(chunkIndex);
                                break responseFailed;
                            }

                            ResponseBody responseBody = response.body();

                            chunkSucceeded:
                            {
                                try {
                                    String bodyStr = responseBody.string();
                                    Gson gson = new Gson();
                                    ApiResponse<FileData> resp = (ApiResponse) gson.fromJson(bodyStr, (new TypeToken<ApiResponse<FileData>>() {
                                    }).getType());
                                    // Only code 0 counts as success. Any other code logs the raw
                                    // body and reports a failure for this chunk index.
                                    if (resp.code == 0) {
                                        // markChunkSuccess returns the running count of succeeded
                                        // chunks, which is only logged here.
                                        int success = model.markChunkSuccess(chunkIndex);
                                        Log.d("upload_debug", "uploadChunk success: " + chunkIndex + " totalChunks: " + totalChunks + " successCount: " + success);
                                        listenerV2.onSuccess(chunkIndex, totalChunks);
                                        break chunkSucceeded;
                                    }

                                    Log.d("upload_debug", "uploadChunk fail1: " + chunkIndex + " " + bodyStr);
                                    listenerV2.onFail(chunkIndex);
                                } catch (Throwable bodyError) {
                                    // If closing also fails, that error is attached as suppressed,
                                    // so the original error is rethrown and reaches the outer
                                    // catch.
                                    if (responseBody != null) {
                                        try {
                                            responseBody.close();
                                        } catch (Throwable closeError) {
                                            bodyError.addSuppressed(closeError);
                                        }
                                    }

                                    throw bodyError;
                                }

                                if (responseBody != null) {
                                    responseBody.close();
                                }

                                break chunkFailed;
                            }

                            if (responseBody != null) {
                                responseBody.close();
                            }
                        } catch (Throwable responseError) {
                            // Same pattern one level up: the response is closed and the first
                            // error is rethrown with any close error suppressed.
                            if (response != null) {
                                try {
                                    response.close();
                                } catch (Throwable closeError) {
                                    responseError.addSuppressed(closeError);
                                }
                            }

                            throw responseError;
                        }

                        if (response != null) {
                            response.close();
                        }

                        return;
                    }

                    if (response != null) {
                        response.close();
                    }

                    return;
                }

                if (response != null) {
                    response.close();
                }

            } catch (Exception e) {
                Log.d("upload_debug", "uploadChunk fail2: " + e.getMessage() + " " + call.isCanceled() + " chunkIndex " + chunkIndex);
                // Calls cancelled by pause also land here. Failures are not reported while paused,
                // so a pause does not show up as chunk errors.
                if (!isPaused) {
                    listenerV2.onFail(chunkIndex);
                }
            } finally {
                calls.remove(call);
            }

        }
    }

    /**
     * Builds the chunk body: a RandomUriRequestBody that starts at startByte and is limited to the
     * chunk length, wrapped in a ProgressRequestBody. Its listener callbacks are forwarded to the
     * chunk listener with chunkIndex and totalChunks attached. Example: a 7 MiB file with 3 MiB
     * chunks gives lengths of 3, 3 and 1 MiB for start offsets 0, 3 and 6 MiB.
     */
    private static ProgressRequestBody getProgressBody(Context context, final ResUploadModel model, Uri uri, final long startByte, final int chunkIndex, final int totalChunks, UploadHelper.ProgressRequestListenerV2 listenerV2) {
        final UploadHelper.ProgressRequestListenerV2 listener = listenerV2;
        RandomUriRequestBody randomUriRequestBody = new RandomUriRequestBody(context.getContentResolver(), uri, "video/*");
        randomUriRequestBody.setStartSize(startByte);
        // The last chunk is shorter: only the bytes left after startByte, e.g. min(3 MiB, 7 MiB -
        // 6 MiB) = 1 MiB.
        long realCunk = Math.min(chunkSize, model.size - startByte);
        randomUriRequestBody.setRealChunkSize(realCunk);
        return new ProgressRequestBody(randomUriRequestBody, new UploadHelper.ProgressRequestListener() {
            public void onFail() {
                listener.onFail(chunkIndex);
            }

            public void onRequestProgress(long byteCount, long bytesWritten, long contentLength, boolean done) {
                listener.onRequestProgress(byteCount, contentLength, chunkIndex, totalChunks, done);
            }

            // uuid events do not apply to chunked uploads and are ignored.
            public void onUploadRes(String uuid) {
            }

            public void onSuccess() {
                listener.onSuccess(chunkIndex, totalChunks);
            }
        });
    }

    /**
     * Forgets the saved upload so that a later resume does nothing. It does not cancel calls or
     * touch the pool.
     */
    public static void remove() {
        sContext = null;
        sModel = null;
        sMap = null;
        sUri = null;
        sListenerV2 = null;
    }

    /**
     * Queues one pool task per chunk whose state is not 1, so chunks already marked done are
     * skipped when resume calls this again. Chunk states are created only if the model has none
     * yet, so earlier progress is kept. Example: for a 10 MiB file with 3 MiB chunks, chunk 3
     * starts at 9 MiB and ends at min(12, 10) = 10 MiB.
     */
    private static void initChunk(final Context context, final ResUploadModel model, final Map<String, String> map, final Uri uri, final UploadHelper.ProgressRequestListenerV2 listenerV2) {
        // pause calls shutdownNow, and a shut-down pool rejects new tasks, so a fresh pool is
        // created before submitting.
        if (SHARED_EXECUTOR.isShutdown()) {
            SHARED_EXECUTOR = Executors.newFixedThreadPool(4);
        }

        final String uploadTaskId = model.uploadTaskId;
        final String fileId = model.fileId;
        final int totalChunks = model.totalChunks;
        if (model.chunkStates == null) {
            model.initChunkStates(totalChunks);
        }

        for (int i = 0; i < totalChunks; ++i) {
            if (model.chunkStates.get(i) != 1) {
                final int chunkIndex = i;
                SHARED_EXECUTOR.submit(() -> {
                    // Checked again when the task runs, so a task that starts after pause sends
                    // nothing.
                    if (!isPaused) {
                        // The product is long because chunkSize is long, so offsets past 2 GiB do
                        // not overflow.
                        long startByte = chunkIndex * chunkSize;
                        long endByte = Math.min(startByte + chunkSize, model.size);
                        uploadChunk(context, model, map, uploadTaskId, fileId, chunkIndex, totalChunks, startByte, endByte, uri, listenerV2);
                    }
                });
            }
        }


    }

    /**
     * Starts a chunked upload. It saves the arguments for resume and posts the file name and size
     * to the init route. On code 0 it stores the task id, file id and chunk count in the model,
     * adopts the server's chunk size and calls initChunk. A failed request, a non-2xx status, a
     * non-zero code or a parsing exception each set the model state to fail and call onInitFail.
     */
    public static void initSlice(final Context context, final ResUploadModel model, final Map<String, String> map, final Uri uri, final UploadHelper.ProgressRequestListenerV2 listenerV2) {
        sContext = context;
        sModel = model;
        sMap = map;
        sUri = uri;
        sListenerV2 = listenerV2;
        String token = map.get("token");
        String initUrl = map.get("initUrl");
        FormBody.Builder builder = new FormBody.Builder();
        // Each init request describes exactly one file, hence the fixed files[0] fields.
        builder.add("fileCount", "1");
        builder.add("files[0].fileName", model.name);
        builder.add("files[0].fileSize", String.valueOf(model.size));
        FormBody formBody = builder.build();
        Request request = (new okhttp3.Request.Builder()).url(initUrl + "/im/imRecord/upload/v2/init").header("Authorization", token).post(formBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                model.state = ResUploadModel.UploadState.fail;
                listenerV2.onInitFail();
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        ResponseBody body = response.body();

                        initFailed:
                        {
                            try {
                                String bodyStr = body.string();
                                Gson gson = new Gson();
                                ApiResponse<FileData> resp = (ApiResponse) gson.fromJson(bodyStr, (new TypeToken<ApiResponse<FileData>>() {
                                }).getType());
                                if (resp.code != 0) {
                                    // Leaving initFailed closes the body, and control then falls
                                    // through to the fail handling at the end of onResponse.
                                    break initFailed;
                                }

                                model.state = ResUploadModel.UploadState.uploading;
                                FileData fileData = resp.data;
                                String uploadTaskId = fileData.uploadTaskId;
                                // Overwrites the shared static chunk size, so it applies to every
                                // later chunk computation, including any other upload started
                                // afterwards.
                                UploadHelper.chunkSize = fileData.chunkSize;
                                Iterator it = fileData.files.iterator();

                                // Each returned item overwrites the model's file id, task id and
                                // chunk count, then queues that item's chunks.
                                while (it.hasNext()) {
                                    FileItem fileItem = (FileItem) it.next();
                                    String fileId = fileItem.fileId;
                                    model.fileId = fileId;
                                    model.uploadTaskId = uploadTaskId;
                                    model.totalChunks = fileItem.totalChunks;
                                    UploadHelper.initChunk(context, model, map, uri, listenerV2);
                                }
                            } catch (Throwable bodyError) {
                                if (body != null) {
                                    try {
                                        body.close();
                                    } catch (Throwable closeError) {
                                        bodyError.addSuppressed(closeError);
                                    }
                                }

                                throw bodyError;
                            }

                            if (body != null) {
                                body.close();
                            }

                            // This is the only path that skips the fail handling below.
                            return;
                        }

                        if (body != null) {
                            body.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Reached on a non-2xx status, on a non-zero code, and after a caught exception.
                model.state = ResUploadModel.UploadState.fail;
                listenerV2.onInitFail();
            }
        });
    }

    /**
     * shutdownNow interrupts running chunk tasks and drops queued ones. The pool stays unusable
     * until initChunk or resetPause replaces it.
     */
    public static void shutDown() {
        if (!SHARED_EXECUTOR.isShutdown()) {
            SHARED_EXECUTOR.shutdownNow();
        }

    }

    /**
     * Sets the flag first, so tasks starting now skip their work and failures from the
     * cancellations below are not reported. It then cancels each registered call and stops the
     * pool.
     */
    public static void pause() {
        isPaused = true;

        for (int i = 0; i < calls.size(); ++i) {
            Call call = calls.get(i);
            call.cancel();
        }

        shutDown();
    }

    /**
     * Clears the flag and the call list, then always creates a new pool without shutting down the
     * previous one.
     */
    public static void resetPause() {
        isPaused = false;
        calls.clear();
        SHARED_EXECUTOR = Executors.newFixedThreadPool(4);
    }

    /**
     * Restarts the saved chunked upload only when all five saved fields are set. initChunk
     * re-queues just the chunks not yet marked done, reusing the task id already in the model, so
     * no new init request is sent.
     */
    public static void resume() {
        if (sContext != null && sModel != null && sMap != null && sUri != null && sListenerV2 != null) {
            UploadHelper.resetPause();
            UploadHelper.sModel.state = ResUploadModel.UploadState.uploading;
            initChunk(sContext, sModel, sMap, sUri, sListenerV2);
        }

    }

    /**
     * Two-step upload. It first posts a fresh random uuid, plus createId when present, to addUrl.
     * When that call returns with any HTTP status, it posts the whole Uri content with the same
     * uuid to uploadUrl, reporting progress through the listener. onUploadRes gives the uuid to
     * the caller before the file request is sent.
     */
    public static void uploadRes(final Context context, final Uri uri, Map<String, String> map, final UploadHelper.ProgressRequestListener listener) {
        String createId = map.get("createId");
        final String token = map.get("token");
        String addUrl = map.get("addUrl");
        final String uploadUrl = map.get("uploadUrl");
        final String fileName = map.get("name");
        final String uuid = UUID.randomUUID().toString();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uuid", uuid);
        if (createId != null) {
            builder.add("createId", createId);
        }

        FormBody formBody = builder.build();
        Request request = (new okhttp3.Request.Builder()).url(addUrl).header("Authorization", token).post(formBody).build();
        Call call = okHttpClient.newCall(request);
        // Registered so that clearTask or pause can cancel this first step.
        calls.add(call);
        call.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                listener.onFail();
            }

            public void onResponse(Call call, Response response) throws IOException {
                ProgressRequestBody progressRequestBody = this.getProgressRequestBody();
                MultipartBody.Part part = MultipartBody.Part.createFormData("materialFile", fileName, progressRequestBody);
                MultipartBody.Builder multipartBuilder = (new MultipartBody.Builder()).setType(MultipartBody.FORM);
                multipartBuilder.addPart(part);
                multipartBuilder.addFormDataPart("uuid", uuid);
                Request uploadRSRequest = (new okhttp3.Request.Builder()).url(uploadUrl).header("Authorization", token).post(multipartBuilder.build()).build();
                // The uuid reaches the caller even if the file upload later fails.
                listener.onUploadRes(uuid);
                Call uploadResCall = UploadHelper.okHttpClient.newCall(uploadRSRequest);
                // Clearing removes every other registered call from the list, including any chunk
                // calls, so only this upload stays cancellable through the list.
                UploadHelper.calls.clear();
                UploadHelper.calls.add(uploadResCall);
                uploadResCall.enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        listener.onFail();
                    }

                    public void onResponse(Call call, Response response) throws IOException {
                        // The status is read before the response is closed; the body is never
                        // consumed.
                        boolean ok = response.isSuccessful();
                        response.close();
                        if (ok) {
                            listener.onSuccess();
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }

            private ProgressRequestBody getProgressRequestBody() {
                UriRequestBody uriRequestBody = new UriRequestBody(context.getContentResolver(), uri, "video/*");
                return new ProgressRequestBody(uriRequestBody, listener);
            }
        });
    }

    /**
     * Cancels every registered call and empties the list. Unlike pause, it leaves the flag and the
     * pool alone, so chunk tasks already queued still run.
     */
    public static void clearTask() {
        Iterator iterator = calls.iterator();

        while (iterator.hasNext()) {
            Call call = (Call) iterator.next();
            call.cancel();
        }

        calls.clear();
    }

    /**
     * Deletes each plain file directly inside the cache directory; subdirectories and their
     * contents stay. On the main thread it hands the work to ThreadPool to keep disk I/O off the
     * UI thread. On other threads it runs inline, so the deletion finishes before the caller
     * continues.
     */
    public static void delCacheFile(final Context context) {
        try {
            boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
            Runnable runnable = () -> {
                File[] files = context.getCacheDir().listFiles();
                if (files != null) {
                    File[] cacheFiles = files;
                    int count = files.length;

                    for (int i = 0; i < count; ++i) {
                        File file = cacheFiles[i];
                        if (file.isFile()) {
                            file.delete();
                        }
                    }

                }
            };
            if (isMainThread) {
                ThreadPool.getPool().submit(runnable);
            } else {
                runnable.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts {patientName, fileUrl} as JSON to url and streams the reply into name.zip under
     * Downloads/VIS. Before API 29 this is a plain file; from API 29 on it is a MediaStore
     * Downloads entry. The callback runs on the OkHttp thread. It gets code 0 with DOWNLOAD_PATH
     * as data on success, or code -1 on any failure.
     */
    public static void downLoadZip(JSONObject map, final Context context, final UniJSCallback callback) {
        String url = (String) map.get("url");
        String token = (String) map.get("token");
        String name = (String) map.get("name");
        String fileUrl = (String) map.get("fileUrl");


        Uri externalUri;
        final ContentResolver resolver;

        File downloadPath = new File(DOWNLOAD_PATH);
        resolver = context.getContentResolver();
        Uri fileUri;
        // mkdir creates only the VIS folder, not any missing parent.
        if (!downloadPath.exists()) {
            downloadPath.mkdir();
        }

        // API 29 is Android 10. There the file is created through a MediaStore insert, which
        // returns a content Uri the resolver can open for writing.
        if (Build.VERSION.SDK_INT < 29) {
            fileUri = Uri.fromFile(new File(DOWNLOAD_PATH + File.separator + name + ".zip"));
        } else {
            ContentValues contentValues = new ContentValues();
            // _display_name and relative_path are the MediaStore columns for the file name and its
            // folder under shared storage.
            contentValues.put("_display_name", name + ".zip");
            contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + File.separator + "VIS");
            fileUri = resolver.insert(MediaStore.Downloads.getContentUri("external"), contentValues);
        }

        externalUri = fileUri;


        JSONObject object = new JSONObject();
        object.put("patientName", name);
        object.put("fileUrl", fileUrl);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), String.valueOf(object));
        Request request = (new okhttp3.Request.Builder()).url(url).header("Authorization", token).post(body).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                callback.invoke(result);
            }

            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                OutputStream outputStream = null;

                try {
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    outputStream = resolver.openOutputStream(externalUri);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                        outputStream.flush();
                    }
                    // On both API paths, data holds the folder path, not the Uri of the written
                    // file.
                    JSONObject result = new JSONObject();
                    result.put("code", 0);
                    result.put("data", DOWNLOAD_PATH);
                    callback.invoke(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject result = new JSONObject();
                    result.put("code", -1);
                    result.put("data", DOWNLOAD_PATH);
                    callback.invoke(result);

                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fetches the URL passed as content with a plain GET and writes the bytes as name, with no
     * extension added, under Downloads/VIS. It reports through the callback the same way
     * downLoadZip does. Unlike downLoadZip, it sends no Authorization header and uses mkdirs,
     * which also creates missing parents.
     */
    public static void savePdf(JSONObject map, final Context context, final UniJSCallback callback) {


        final ContentResolver resolver = context.getContentResolver();

        Uri externalUri;
        String name = (String) map.get("name");
        String content = (String) map.get("content");

        Uri fileUri;
        if (Build.VERSION.SDK_INT < 29) {
            new File(DOWNLOAD_PATH).mkdirs();
            fileUri = Uri.fromFile(new File(DOWNLOAD_PATH + File.separator + name));
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", name);
            contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + File.separator + "VIS");
            fileUri = resolver.insert(MediaStore.Downloads.getContentUri("external"), contentValues);
        }

        externalUri = fileUri;

        Request request = (new okhttp3.Request.Builder()).url(content).get().build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                callback.invoke(result);
            }

            public void onResponse(Call call, Response response) throws IOException {

                InputStream is = null;
                OutputStream outputStream = null;

                try {
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    outputStream = resolver.openOutputStream(externalUri);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                        outputStream.flush();
                    }
                    JSONObject result = new JSONObject();
                    result.put("code", 0);
                    result.put("data", DOWNLOAD_PATH);
                    callback.invoke(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject result = new JSONObject();
                    result.put("code", -1);
                    result.put("data", DOWNLOAD_PATH);
                    callback.invoke(result);

                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }

    /**
     * Posts the JPEG bytes as card.jpg with type 1 to url, taking the Authorization value from the
     * map's code entry. The listener, if not null, receives the raw body for any HTTP status, or
     * the IOException on a transport failure.
     */
    public static void uploadFile(byte[] data, HashMap<String, String> map, final IdCardListener listener) {
        String url = map.get("url");
        String token = map.get("code");

        RequestBody requestBody = (new MultipartBody.Builder()).setType(MultipartBody.FORM).addFormDataPart("materialFile", "card.jpg", RequestBody.create(MediaType.parse("image/jpeg"), data)).addFormDataPart("type", "1").build();
        Request request = (new okhttp3.Request.Builder()).url(url).header("Authorization", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onRecFail(e);
                }

            }

            public void onResponse(Call call, Response response) throws IOException {
                if (listener != null) {
                    listener.onRecSuccess(response.body().string());
                }

            }
        });
    }

    /**
     * Broadcasts download_progress with the source url and a percentage, so receivers can match
     * each update to its download.
     */
    private static void sendProgress(Context context, String url, int progress) {
        Intent intent = new Intent("download_progress");
        intent.putExtra("url", url);
        intent.putExtra("progress", progress);
        context.sendBroadcast(intent);
    }

    /**
     * Downloads model.url into name.mp4 under Downloads/VIS with a blocking execute, so it must
     * run off the main thread. Each read updates model.progress and broadcasts it. It throws on a
     * non-2xx status or an I/O failure, after closing the streams.
     */
    public static void downloadRes(Context context, ResUploadModel model) throws Exception {
        ContentResolver resolver = context.getContentResolver();

        Uri fileUri;
        if (Build.VERSION.SDK_INT < 29) {
            new File(DOWNLOAD_PATH).mkdirs();
            fileUri = Uri.fromFile(new File(DOWNLOAD_PATH + File.separator + model.name + ".mp4"));
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", model.name + ".mp4");
            contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + File.separator + "VIS");
            fileUri = resolver.insert(MediaStore.Downloads.getContentUri("external"), contentValues);
        }

        Request request = (new okhttp3.Request.Builder()).url(model.url).get().build();
        InputStream is = null;
        OutputStream outputStream = null;

        try {
            Response response = okHttpClient.newCall(request).execute();

            try {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                long maxLength = response.body().contentLength();
                is = response.body().byteStream();
                outputStream = resolver.openOutputStream(fileUri);
                // 3 MiB buffer (3 * 1024 * 1024), so each read fills at most one buffer and
                // triggers one broadcast.
                byte[] buffer = new byte[3145728];
                long currentLength = 0L;

                int len;
                while ((len = is.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                    currentLength += (long) len;
                    // The multiplication is done in long before the int cast. Example: 1572864 of
                    // 3145728 bytes gives 157286400 / 3145728 = 50.
                    model.progress = (int) (currentLength * 100L / maxLength);
                    sendProgress(context, model.url, model.progress);
                }

                response.close();
            } finally {
                // Also closes the response when the status check or a stream operation throws.
                if (response != null) {
                    response.close();
                }

            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }

            if (is != null) {
                is.close();
            }

        }


    }

    static {
        // A single client serves every request in this class, with 60-second connect, read and
        // write timeouts.
        okHttpClient = (new okhttp3.OkHttpClient.Builder()).connectTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).build();
        calls =  Collections.synchronizedList(new ArrayList<Call>());
    }

    /**
     * Callbacks for the chunked upload, called from pool and OkHttp threads. onInitFail fires only
     * when the init step fails; the other callbacks carry the chunk index.
     */
    public interface ProgressRequestListenerV2 {
        void onRequestProgress(long bytesWritten, long contentLength, int chunkIndex, int totalChunks, boolean done);

        void onSuccess(int chunkIndex, int totalChunks);

        void onFail(int chunkIndex);

        void onInitFail();
    }

    /**
     * Callbacks for uploadRes, also used by getProgressBody, which forwards them to the chunk
     * listener. onUploadRes delivers the uuid before the file is sent.
     */
    public interface ProgressRequestListener {
        void onRequestProgress(long byteCount, long bytesWritten, long contentLength, boolean done);

        void onUploadRes(String uuid);

        void onSuccess();

        void onFail();
    }

    public interface ProgressResponseListener {
        void onResponseProgress(long bytesRead, long contentLength, boolean done);
    }

    private static class TrustAllCerts implements X509TrustManager {
        private TrustAllCerts() {
        }

        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
