/*
 * Serves as one entry point for a meeting SDK. Most public methods forward straight to the
 * MeetingManager singleton for joining, publishing, subscribing, whiteboard and camera work. The
 * rest make their own HTTP calls through a MeetingApi service, run them on the RxJava io scheduler
 * and report to a WyCallback on the Android main thread. init must run first, since apiService,
 * serverUrl and the first RTMP gateway base are set only there. getRtmpMediaInfo then stores the
 * gateway base and an address mapping for the later RTMP calls, and a per-stream watcher set
 * guarded by watchLock decides when publishVideo and unPublishVideo reach MeetingManager.
 */
package info.emm.weiyicloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.meeting.MeetingManager;

import com.google.gson.Gson;

import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.ControlChairmanObserver;
import info.emm.weiyicloud.listerner.JoinSuccessListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.ChaimanVersionUpdateResponse;
import info.emm.weiyicloud.model.ChairmanDataBean;
import info.emm.weiyicloud.model.ChairmanVersionResponse;
import info.emm.weiyicloud.model.MessageBean;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.model.WyMeetingBean;
import info.emm.weiyicloud.model.WyMeetingResponse;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.sdk.interfaces.ChairmanFuctionCenterListenner;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.widget.WySurface;
import info.emm.weiyicloud.widget.WyWebView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import conference.JoinResult;

import rtc.RemoteStream;
import rtc.ResultCallback;
import rtc.Subscription;
import rtc.WyError;

import video.VideoStream;

import net.dalralia.FileApi;
import net.dalralia.MeetingApi;

import network.ResponseObserver;
import network.RxTransformers;
import network.ServiceFactory;

import soltevex.ParamCodec;

import app.AppContextHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;

public class WySdk {

    /**
     * Shared instance, created on the first getInstance call and kept for the life of the process.
     */
    private static WySdk instance;

    /**
     * Meeting taken from the last successful fetchMeeting response; it stays null until a lookup
     * returns data.
     */
    private WyMeetingBean meeting;

    /**
     * Retrofit-style service built in init with the base url plus clientApiPath. Every HTTP method
     * in this class goes through it, so calling one before init fails with a null service.
     */
    private MeetingApi apiService;
    /**
     * Bare server url from init. Absolute endpoint paths such as the PTZ, device-query and ASR
     * paths are appended to it.
     */
    private String serverUrl;
    /**
     * Base url of the RTMP gateway. init sets it to the server url, and each successful
     * getRtmpMediaInfo replaces it with the apiUrl the server returns.
     */
    private String rtmpApiUrl;
    /**
     * Address mapping text in the form "from=>to", taken from getRtmpMediaInfo; extractCandidate
     * uses it to rewrite the address in the answer candidate. It stays null until the first
     * successful getRtmpMediaInfo.
     */
    private String externalToInternal;

    /**
     * Path segment appended to the base urls of both HTTP services and to serverUrl for the PTZ
     * endpoint.
     */
    private final String clientApiPath = "/ClientAPI/";

    /**
     * Maps a stream id to the set of tokens currently watching it. publishVideo publishes only
     * when the set holds exactly one token, and unPublishVideo unpublishes only when an existing
     * set is empty.
     */
    private ArrayMap<String, HashSet> watchSets = new ArrayMap<>();

    /**
     * Monitor for watchSets. The add, remove, clear, unpublish and camera-close paths all take it,
     * and it is reentrant, so watchSelfRemove can call unPublishVideo while holding it.
     */
    private final Object watchLock = new Object();

    /**
     * Host-supplied hooks for inviting, returning to and leaving a meeting. This class only stores
     * and returns them.
     */
    private IMCallBack imCallBack;

    /**
     * Two values that getRtmpMediaInfo sends with each stream lookup. They are null until
     * setLocalInformation runs.
     */
    private String localInfoFirst;
    private String localInfoSecond;

    /**
     * Activity registered by the host. This class only stores it and hands it back.
     */
    private Activity meetingActivity;
    /**
     * File service that fetchMeeting rebuilds on every successful lookup. It is null before the
     * first one.
     */
    private FileApi docService;

    /**
     * Zero means no custom icon was set, and getNotificationIcon then supplies the default.
     */
    private int notificationIcon = 0;

    /**
     * 设置通知图标
     *
     * @param notificationIcon 通知图标
     */
    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public int getNotificationIcon() {
        // Zero or a negative value falls back to the built-in launcher mipmap. For example, after
        // setNotificationIcon(0) the result is R.mipmap.wy_launcher, while any positive resource
        // id is returned unchanged.
        if (notificationIcon <= 0)
            return R.mipmap.wy_launcher;
        return notificationIcon;
    }

    /**
     * 设置入会本地信息
     */
    public void setLocalInformation(String info1, String info2) {

        // Stored as given with no checks. getRtmpMediaInfo reads them on each call, so set them
        // before starting RTMP playback.
        localInfoFirst = info1;
        localInfoSecond = info2;

    }

    /**
     * 获取远端云台Token
     */
    public void getPTZToken(String controlType, WyCallback<String> callback) {
        try {
            // ParamCodec builds a profile-query request for the given controlType in "init" mode,
            // then flattens it into a map. The map's usbProductId, param and type entries become
            // the request fields, and a missing key yields null for that field.
            Map params = ParamCodec.toParams(ParamCodec.buildRequest(controlType, ParamCodec.getProfilesCommand(), "init"));

            // The token query and sendPTZCommand post to the same continuousMove endpoint and
            // differ only in the fields they send.
            String url = serverUrl + clientApiPath + "continuousMove";

            apiService.postUsbProductParam(url, (String) params.get("usbProductId"), (String) params.get("param"), (String) params.get("type"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Map<String, Object>>() {
                        // The Disposable is not kept, so the request cannot be cancelled from here
                        // and runs until it succeeds or fails.
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Map<String, Object> stringObjectMap) {
                            try {
                                // Only a zero result is parsed; any other result drops through to
                                // the "Failed to get PTZ token" report below.
                                if (isZero(stringObjectMap.get("result"))) {
                                    // The response map is written back to JSON with Gson and
                                    // parsed with org.json so that the nested levels can be walked
                                    // with the opt getters.
                                    String jsonData = new Gson().toJson(stringObjectMap);
                                    JSONObject jsBean = new JSONObject(jsonData);

                                    // 解析响应数据
                                    JSONObject data = jsBean.optJSONObject("data");
                                    // The path read is data, Envelope, Body, GetProfilesResponse,
                                    // Profiles. If any of the first four levels is missing, the
                                    // next opt call runs on null and throws; the catch below
                                    // reports that as an "onError:" failure.
                                    JSONObject envelope = data.optJSONObject("Envelope");
                                    JSONObject body = envelope.optJSONObject("Body");
                                    JSONObject getProfilesResponse = body.optJSONObject("GetProfilesResponse");
                                    JSONArray profiles = getProfilesResponse.optJSONArray("Profiles");
                                    // A missing or empty Profiles array is not an exception; it
                                    // falls to the "Failed to get PTZ token" report.
                                    if (profiles != null && profiles.length() > 0) {
                                        // 获取第一个Profile的token
                                        JSONObject profile0 = profiles.getJSONObject(0);
                                        JSONObject attributes = profile0.optJSONObject("@attributes");
                                        if (attributes != null) {
                                            // Only the first profile is used. If its attributes
                                            // lack a token, the empty string is still delivered
                                            // through onSuccess.
                                            String token = attributes.optString("token", "");
                                            if (callback != null) {
                                                callback.onSuccess(token);
                                            }
                                            // The return keeps a successful token from also being
                                            // reported as a failure by the lines that follow.
                                            return;
                                        }
                                    }
                                }

                                if (callback != null) {
                                    callback.onFailed(new WyError("Failed to get PTZ token"));
                                }

                            } catch (Exception e) {
                                WyError error = new WyError("onError:" + e.toString());
                                if (callback != null) {
                                    callback.onFailed(error);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            WyError error = new WyError("onError:" + e.toString());
                            if (callback != null) {
                                callback.onFailed(error);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Exception e) {
            WyError error = new WyError("onError:" + e.toString());
            if (callback != null) {
                callback.onFailed(error);
            }
        }
    }

    /**
     * 发送云台控制命令
     */
    public void sendPTZCommand(String controlType, String profileToken, String deviceInfo, WyCallback<Boolean> callback) {
        try {
            // Both controlType and profileToken must be non-empty; otherwise the call fails with
            // "Invalid parameters". With a null callback, nothing is reported.
            if (controlType != null && !controlType.isEmpty() && profileToken != null && !profileToken.isEmpty()) {
                // An unknown controlType yields a null or empty template, which is rejected before
                // any request is sent.
                String command = ParamCodec.getCommandTemplate(controlType);
                if (command == null || command.isEmpty()) {
                    if (callback != null) {
                        callback.onFailed(new WyError("Invalid control type"));
                    }
                    return;
                }
                // Every "MainStream" in the template is replaced by the profile token, normally
                // the one getPTZToken returned. deviceInfo fills the device part of the request,
                // and the mode is null, unlike the "init" used for the token query.
                Map params = ParamCodec.toParams(ParamCodec.buildRequest(deviceInfo, command.replace("MainStream", profileToken), null));

                String url = serverUrl + clientApiPath + "continuousMove";

                // The type field is sent as null here, whereas the token request fills it from the
                // codec.
                apiService.postUsbProductParam(url, (String) params.get("usbProductId"), (String) params.get("param"), null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Map<String, Object>>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Map<String, Object> stringObjectMap) {
                                try {
                                    // Success is judged only by a zero result. Any other value
                                    // becomes "PTZ command failed", and the server's own message
                                    // is not passed on.
                                    if (isZero(stringObjectMap.get("result"))) {
                                        if (callback != null) {
                                            callback.onSuccess(Boolean.TRUE);
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onFailed(new WyError("PTZ command failed"));
                                        }
                                    }
                                } catch (Exception e) {
                                    WyError error = new WyError("onError:" + e.toString());
                                    if (callback != null) {
                                        callback.onFailed(error);
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                WyError error = new WyError("onError:" + e.toString());
                                if (callback != null) {
                                    callback.onFailed(error);
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } else if (callback != null) {
                callback.onFailed(new WyError("Invalid parameters"));
            }
        } catch (Exception e) {
            WyError error = new WyError("onError:" + e.toString());
            if (callback != null) {
                callback.onFailed(error);
            }
        }
    }

    /**
     * 查询RTMP的设备具体信息
     */
    public void queryRtmpDeviceInfo(String deviceId, WyCallback<Map<String, Object>> callback) {
        // The request body carries the device id under equNumber.
        Map<String, Object> map = new HashMap<>();
        map.put("equNumber", deviceId);
        // This absolute path is built on serverUrl, not on the service's base url.
        String url = serverUrl + "/n1/api/ClientAPI/v2/queryUrlByEquNumberForWebrtc";
        apiService.postUrlWithBody(url, map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Map<String, Object> stringStringMap) {
                        // code must arrive as a JSON number. Zero passes the whole response map to
                        // onSuccess.
                        int code = ((Number) stringStringMap.get("code")).intValue();
                        if (code == 0) {
                            if (callback != null) {
                                callback.onSuccess(stringStringMap);
                            }
                        } else {
                            // On a non-zero code, the msg text becomes the error message as it
                            // stands.
                            WyError error = new WyError(stringStringMap.get("msg").toString());
                            if (callback != null) {
                                callback.onFailed(error);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        WyError error = new WyError("onError:" + e.toString());
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 获取拉流端的sdp-offer
     */
    public void getRtmpMediaSdpOffer(String streamUrl, WyCallback<Map<String, Object>> callback) {
        Map<String, Object> map = new HashMap<>();
        // The stream url is sent under the key streamurl.
        map.put("streamurl", streamUrl);

        // The gateway base comes from getRtmpMediaInfo; until then it is the server url.
        String url = rtmpApiUrl + "/rtc/v1/get-sdp/";

        // There is no result-code check; any response that parses is handed to onSuccess
        // unchanged.
        apiService.postUrlWithData(url, map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Map<String, Object> stringObjectMap) {
                        if (callback != null) {
                            callback.onSuccess(stringObjectMap);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        WyError error = new WyError("onError:" + e.toString());
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 获取RTMP地址信息
     */
    public void getRtmpMediaInfo(String streamUrl, WyCallback<Map<String, Object>> callback) {
        // The query carries the stream url and the two values from setLocalInformation.
        apiService.getStreamResolution(streamUrl, localInfoFirst, localInfoSecond)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Map<String, Object> stringObjectMap) {
                        // On a zero result, the gateway base and the address mapping are stored
                        // before video is checked. Later RTMP calls therefore use the new values
                        // even when this call reports "wait stream".
                        if (isZero(stringObjectMap.get("result"))) {
                            String apiUrl = stringObjectMap.get("apiUrl").toString();
                            rtmpApiUrl = apiUrl;
                            externalToInternal = stringObjectMap.get("external2internal").toString();

                            // A non-null video entry means the stream is available, and the full
                            // response goes to onSuccess.
                            if (stringObjectMap.get("video") != null) {
                                if (callback != null) {
                                    callback.onSuccess(stringObjectMap);
                                }
                            } else {
                                // 等待流
                                WyError error = new WyError("wait stream");
                                if (callback != null) {
                                    callback.onFailed(error);
                                }
                            }
                        } else {
                            // A non-zero result is reported only as "return error", without any
                            // server detail.
                            WyError error = new WyError("return error");
                            if (callback != null) {
                                callback.onFailed(error);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        WyError error = new WyError("onError:" + e.toString());
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The server's result code is 0 for success, sent as the text "0" or as a number (which Gson
     * reads as 0.0).
     */
    private static boolean isZero(Object result) {
        // For example, the text "0" and the number 0.0 are both accepted, while "1", 1.0 and a
        // missing result (String.valueOf(null) gives "null") are not.
        return result instanceof Number ? ((Number) result).doubleValue() == 0 : "0".equals(String.valueOf(result));
    }

    /**
     * 替换SDP中的候选IP
     *
     * @param sdp 包含ipAddresses和sdp的JSON字符串
     * @return 处理后的SDP字符串，解析失败时返回null
     */
    private String replaceCandidateIps(String sdp) {
        // The argument is a JSON wrapper, not raw SDP. It holds the sdp text and an ipAddresses
        // array, and each entry's replaced_ip_address is swapped for its ip_address in the sdp.
        try {
            JSONObject obj = new JSONObject(sdp);
            JSONArray ipAddresses = obj.getJSONArray("ipAddresses");
            String originalSdp = obj.getString("sdp");
            for (int i = 0; i < ipAddresses.length(); i++) {
                JSONObject ipObj = ipAddresses.getJSONObject(i);
                String ip = ipObj.getString("replaced_ip_address");
                String replacedIp = ipObj.getString("ip_address");
                originalSdp = originalSdp.replace(ip, replacedIp);
            }
            return originalSdp;
        } catch (JSONException e) {
            // Malformed JSON or a missing key gives null, and startRtmpMedia then sends that null
            // as its sdp field.
            return null;
        }
    }

    /**
     * 处理Answer候选
     */
    private String extractCandidate(String sdp) {
        // Only the first candidate line in the answer is used. With no candidate line, the result
        // is null, which startRtmpMedia reports as "process candidate error".
        int candidateIndex = sdp.indexOf("a=candidate");
        if (candidateIndex < 0) {
            return null;
        }
        // Skipping two characters drops the "a=" prefix, so the text starts at "candidate:";
        // startRtmpMedia adds the "a=" back later.
        String candidateAttribute = sdp.substring(candidateIndex + 2);
        int newlineIndex = candidateAttribute.indexOf("\n");
        String candidate = newlineIndex < 0 ? candidateAttribute : candidateAttribute.substring(0, newlineIndex - 1);

        // 根据externalToInternal替换IP地址
        if (externalToInternal == null) {
            return candidate;
        }
        String[] ipParts = externalToInternal.split("=>");
        if (ipParts.length < 2) {
            return candidate;
        }
        String target = ipParts[0];
        String replacement = ipParts[1];

        return candidate.replace(target, replacement);
    }

    /**
     * 发送rtmp的answer
     */
    public void startRtmpMedia(String streamId
            , String sdp, String ufrag, String pwd, int ssrc
            , String cname, WyCallback<Map<String, Object>> callback) {

        // 创建请求参数
        Map<String, Object> params = new HashMap<>();
        // The stream id is sent under the key streamurl, the same key the offer request uses.
        params.put("streamurl", streamId);
        // The sdp sent is the result of replaceCandidateIps, so the argument must be the JSON
        // wrapper, not plain SDP.
        params.put("sdp", replaceCandidateIps(sdp));
        params.put("ufrag", ufrag);
        params.put("pwd", pwd);
        params.put("ssrc", ssrc);
        params.put("cname", cname);
        // Client ip and api are always sent as empty strings.
        params.put("clientip", "");
        params.put("api", "");

        // 发送POST请求
        String url = rtmpApiUrl + "/rtc/v1/playext/";
        apiService.postUrlWithPayload(url, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Map<String, Object> stringObjectMap) {
                        // The answer must include an sdp entry. Its candidate is extracted and
                        // remapped through externalToInternal.
                        String answer = stringObjectMap.get("sdp").toString();
                        String candidate = extractCandidate(answer);
                        if (candidate == null) {
                            // 处理候选IP失败
                            WyError error = new WyError("process candidate error");
                            if (callback != null) {
                                callback.onFailed(error);
                            }
                        } else {
                            // 返回相关数据
                            String sdpResult = "{ candidate: \"a=" + candidate + " ufrag " + ufrag + "\", sdpMid: \"0\", sdpMLineIndex: 0 }";
                            // The response map is changed in place: sdp now holds the built
                            // candidate text, and apiUrl holds the gateway base used for this
                            // request.
                            stringObjectMap.put("sdp", sdpResult);
                            stringObjectMap.put("apiUrl", rtmpApiUrl);
                            if (callback != null) {
                                callback.onSuccess(stringObjectMap);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        WyError error = new WyError("onError:" + e.toString());
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 关闭rtmp
     */
    public void stopRtmpMedia(String streamId,
                              WyCallback<Map<String, Object>> callback
    ) {

        // 创建请求参数
        Map<String, Object> payload = new HashMap<>();
        // The stream id is sent as sessionid. The response is passed on without any result check.
        payload.put("sessionid", streamId);

        // Gateway base from getRtmpMediaInfo, else the server url.
        String url = rtmpApiUrl + "/rtc/v1/unplay/";
        apiService.postUrlWithParams(url, payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Map<String, Object> stringObjectMap) {
                        if (callback != null) {
                            callback.onSuccess(stringObjectMap);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        WyError error = new WyError("onError:" + e.toString());
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 获取讯飞Asr服务地址
     */
    public void getAsrServer(WyCallback<String> callback) {
        try {
            // This absolute path is built on serverUrl. The outer catch only covers failures while
            // building the request.
            apiService.fetchUrl(serverUrl + "/n1/api/ClientAPI/XFUrl")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Map<String, Object> asrServer) {
                            try {
                                // 验证响应结构
                                int code = ((Number) asrServer.get("code")).intValue();
                                if (code == 0) {
                                    String data = (String) asrServer.get("data");
                                    if (callback != null) {
                                        callback.onSuccess(data);
                                    }
                                } else {
                                    if (callback != null) {
                                        // On a non-zero code, the server's msg, or "null" if it is
                                        // absent, is appended to the failure text.
                                        callback.onFailed(new WyError("Failed to get asr server:" + asrServer.get("msg")));
                                    }
                                }
                            } catch (Exception e) {
                                WyError error = new WyError("onError:" + e.toString());
                                if (callback != null) {
                                    callback.onFailed(error);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            WyError error = new WyError("onError:" + t.toString());
                            if (callback != null) {
                                callback.onFailed(error);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Exception e) {
            WyError error = new WyError("onError:" + e.toString());
            if (callback != null) {
                callback.onFailed(error);
            }
        }
    }

    /**
     * 发送会控反馈
     */
    public void sendHuikongFeedback(int status) {
        // The integer status is forwarded as the layout mode. The boolean overload of the same
        // name instead sets sync permissions.
        MeetingManager.getInstance().setLayoutMode(status);
    }

    /**
     * 发送文件点击事件
     */
    public void js_openFile(String fileUrl, int totalPage, boolean PageMove, int showPage) {
        // The short form fills the defaults: filemode "0", showmode "page", and null for video,
        // maxShowPage and videostatus.
        js_openFile(fileUrl, totalPage, PageMove, showPage, "0", null, "page", null, null);
    }

    /**
     * 打开文件
     */
    public void js_openFile(String openFileInfo, int totalPage, boolean PageMove, int showPage, String filemode, String video, String showmode, String maxShowPage, String videostatus) {
        MeetingManager.getInstance().openFile(openFileInfo, totalPage, PageMove
                , showPage, filemode, video, showmode, maxShowPage, videostatus);
    }

    /**
     * 文档刷新接口   js_refreshFile
     */
    public void js_refreshFile(String url, boolean modify, boolean focus) {
        MeetingManager.getInstance().refreshFile(url, modify, focus);
    }

    /**
     * 设置是否允许修改白板，仅在有修改权限时生效
     */
    public void js_modifyEnable(boolean enable) {
        // Editing is turned on only when both the request and canModify are true. For example,
        // enable true without permission sets editable to false, and enable false always disables
        // editing.
        MeetingManager.getInstance().setEditable(enable && getInstance().canModify());
    }

    /**
     * 打开白板
     */
    public void js_openWhiteBoard(int totalPage, boolean paging) {
        MeetingManager.getInstance().openWhiteBoard(totalPage, paging);
    }

    /**
     * 白板上一页
     */
    public void js_pageLeft(ValueCallback<String> callback) {
        // The callback is handed to MeetingManager unchanged, and js_pageRight does the same.
        MeetingManager.getInstance().pageLeft(callback);
    }

    /**
     * 白板下一页
     */
    public void js_pageRight(ValueCallback<String> callback) {
        MeetingManager.getInstance().pageRight(callback);
    }

    /**
     * 清除白板
     */
    public void js_clearDraw() {
        MeetingManager.getInstance().requestClear();
    }

    /**
     * 设置白板画笔类型
     */
    public void js_setPaintType(int type) {
        MeetingManager.getInstance().setPaintType(type);
    }

    /**
     * 设置画笔颜色
     */
    public void js_setPaintColor(String color) {
        MeetingManager.getInstance().setPaintColor(color);
    }

    /**
     * 撤销
     */
    public void js_undo() {
        MeetingManager.getInstance().requestUndo();
    }

    /**
     * 重做
     */
    public void js_redo() {
        MeetingManager.getInstance().requestRedo();
    }

    /**
     * 修改画笔大小
     */
    public void js_setPaintSize(Integer size) {
        MeetingManager.getInstance().setPaintSize(size);
    }


    public void setMeetingActivity(Activity meetingActivity) {
        // Stored only. Nothing here clears it, so the host must replace it or set it to null when
        // the activity ends.
        this.meetingActivity = meetingActivity;
    }

    public Activity getMeetingActivity() {
        return meetingActivity;
    }

    /**
     * Hooks that the host app implements. This class never calls them itself; it only keeps the
     * one registered instance.
     */
    public interface IMCallBack {
        void inviteJoinMeeting(List<String> userIds);

        void backToMeeting();

        void exitMeeting();
    }

    public void setImCallBack(IMCallBack imCallBack) {
        this.imCallBack = imCallBack;
    }

    public IMCallBack getImCallBack() {
        return imCallBack;
    }

    /**
     * The constructor is public, so separate instances can exist. They share the MeetingManager
     * singleton but not the urls, service or watch sets held here.
     */
    public WySdk() {
    }

    public static WySdk getInstance() {
        // Double-checked locking: the outer test avoids locking once the instance exists, and the
        // inner test stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (WySdk.class) {
                if (instance == null) {
                    instance = new WySdk();
                }
            }
        }
        return instance;
    }


    /**
     * 设置调试模式
     *
     * @param debugModel true 打开
     */
    public void setDebugModel(boolean debugModel) {
        MeetingManager.getInstance().setDebugMode(debugModel);
    }

    /**
     * 是否调试模式
     */
    public boolean isDebugModel() {
        return MeetingManager.getInstance().isDebugMode();
    }

    /**
     * 获取会议服务器地址
     */
    public String getApiUrl() {
        return MeetingManager.getInstance().getHostUrl();
    }

    /**
     * 初始化TURN服务
     */
    public void initTurn(String server, String user, String pwd) {
        MeetingManager.getInstance().setServerInfo(server, user, pwd);
    }

    /**
     * 获取上下文
     */
    public Context getApplication() {
        return MeetingManager.getInstance().getContext();
    }

    /**
     * 设置是否有主席
     */
    public void setHasChirman(boolean hasChirman) {
        MeetingManager.getInstance().setHasChairman(hasChirman);
    }

    /**
     * 是否有主席
     */
    public boolean setHasChirman() {
        // This no-argument overload reads the chairman flag, while the one-argument form sets it.
        return MeetingManager.getInstance().hasChairman();
    }

    /**
     * 是否有主摄像头
     */
    public boolean hasMainCamera() {
        return MeetingManager.getInstance().hasMainCamera();
    }

    /**
     * 是否有副摄像头
     */
    public boolean hasExtraCamera() {
        return MeetingManager.getInstance().hasExtraCamera();
    }

    /**
     * 是否有副USB摄像头
     */
    public boolean hasExtraUsbCamera() {
        return MeetingManager.getInstance().hasExtraUsbCamera();
    }

    /**
     * 是否有开启屏幕共享
     */
    public boolean hasScreen() {
        // Reports whether screen sharing is active right now, not whether it is supported.
        return MeetingManager.getInstance().isScreenActive();
    }

    /**
     * 是否有主席控制
     */
    public boolean hasChairmanControl() {
        return MeetingManager.getInstance().hasChairmanControl();
    }

    /**
     * 设置是否有副摄像头
     */
    public void setHasExtraCamera(boolean hasExtraCamera, int width, int height, int frameRate) {
        MeetingManager.getInstance().updateExtraCamera(hasExtraCamera, width, height, frameRate);
    }

    /**
     * 设置是否有副USB摄像头
     */
    public void setHasExtraUsbCamera(boolean hasExtraUsbCamera, int width, int height, int frameRate) {
        MeetingManager.getInstance().updateExtraUsbCamera(hasExtraUsbCamera, width, height, frameRate);
    }

    public void setHasRemarkFunc(boolean hasRemarkFunc) {
        MeetingManager.getInstance().setRemarkEnabled(hasRemarkFunc);
    }

    /**
     * 显示/隐藏 USB摄像头画面
     */
    public void hideUSBCapture(boolean hideUSBCapture) {
        MeetingManager.getInstance().setUsbCaptureHidden(hideUSBCapture);
    }

    /**
     * 显示/隐藏 屏幕共享画面
     */
    public void hideScreenShare(boolean hideScreenShare) {
        MeetingManager.getInstance().setScreenShareHidden(hideScreenShare);
    }

    /**
     * 当前是否 显示/隐藏 USB摄像头画面 true：隐藏
     */
    public boolean isHideUSBCapture() {
        return MeetingManager.getInstance().isUsbCaptureHidden();
    }

    /**
     * 当前是否 显示/隐藏 屏幕共享画面 true：隐藏
     */
    public boolean isHideScreenShare() {
        return MeetingManager.getInstance().isScreenShareHidden();
    }

    /**
     * 是否横屏
     */
    public boolean isLandscape() {
        // Landscape means the width is strictly greater than the height. For example, 1920 by 1080
        // gives true, and a square screen gives false.
        return MeetingManager.getInstance().getScreenWidth() > MeetingManager.getInstance().getScreenHeight();
    }

    /**
     * 主席端是否允许参会人自动开启语音 a/v
     */
    public boolean canAutoAudio() {
        return MeetingManager.getInstance().canUseAudio();
    }

    /**
     * 主席端是否允许参会人自动开启扬声器 a/v
     */
    public boolean canAutoSpeaker() {
        return MeetingManager.getInstance().canUseSpeaker();
    }

    /**
     * 暂停某个视频流显示，仅客户端内部操作，非会控
     */
    public void pauseCamera(String userid) {
        // The same call toggles, so calling it twice for one user pauses and then resumes that
        // user's video display locally.
        MeetingManager.getInstance().toggleCameraPause(userid);
    }

    /**
     * 某个视频流显示是否已暂停
     */
    public boolean isCameraPaused(String userid) {
        return MeetingManager.getInstance().isCameraPaused(userid);
    }

    /**
     * 禁用摄像头
     */
    public void disableCamera() {
        MeetingManager.getInstance().disableCamera();
    }

    /**
     * 启用摄像头
     */
    public void enableCamera() {
        MeetingManager.getInstance().enableCamera();
    }

    /**
     * 发送互控同步信号
     */
    public void sendHuikongFeedback(boolean isDebug, boolean syncAll) {
        MeetingManager.getInstance().setPermissions(isDebug, syncAll);
    }

    /**
     * 互控同步
     */
    public void sendHuikongUserVideoSync(List<UserVideosBean> userVideos) {
        MeetingManager.getInstance().setVideoList(userVideos);
    }

    /**
     * 更新视图
     */
    public void updaChairmanState_surface(int surfacess, List<UserVideosBean> userVideo) {
        MeetingManager.getInstance().setUserVideos(surfacess, userVideo);
    }

    /**
     * 是否手动同步
     */
    public boolean isManualSynchronize() {
        return MeetingManager.getInstance().isManualSynchronize();
    }

    /**
     * 是否全局同步
     */
    public boolean isGlobalSynchronize() {
        return MeetingManager.getInstance().isGlobalSynchronize();
    }

    /**
     * 非主席且处于全局或手动同步
     */
    public boolean isOtherChaimanSync() {
        // A chairman always gets false. For example, a participant with global sync on and manual
        // sync off gets true.
        return !isChainMan() && (isGlobalSynchronize() || isManualSynchronize());
    }

    /**
     * 全体静音
     */
    public void disableAllAudio() {
        MeetingManager.getInstance().disableAllAudio();
    }

    /**
     * 发布用户视频
     */
    public void publishUserVideo(String vid, String audio_video) {
        MeetingManager.getInstance().publishUserVideo(vid, audio_video);
    }

    /**
     * 更新 互控设置
     */
    public void updaChairmanState(ChairmanDataBean chairmanDataBean) {
        MeetingManager.getInstance().setChairmanData(chairmanDataBean);
    }

    /**
     * 摄像头是否启用
     */
    public boolean isCameraEnabled() {
        return MeetingManager.getInstance().isCameraEnabled();
    }

    /**
     * 音频是否打开
     */
    public boolean isAudioOpen() {
        return MeetingManager.getInstance().isCameraOn();
    }

    /**
     * 发送音频开关状态
     */
    public void sendAudioOpen(boolean open, String type) {
        MeetingManager.getInstance().applyAudioPermission(open, type);
    }

    public VideoStream getVideoStream(String vid) {
        return MeetingManager.getInstance().findStream(vid);
    }

    /**
     * 初始化
     */
    public void init(Context context, String url) {
        // Same as the full form with screen-sharing support turned off.
        init(context, url, false);
    }

    /**
     * AppContextHolder is set before MeetingManager is initialised. The API base is url +
     * "/ClientAPI/", and serverUrl keeps the bare url for the absolute paths built above. The RTMP
     * gateway base starts as the same url until getRtmpMediaInfo names the gateway.
     */
    public void init(Context context, String url, boolean supportScreenSharing) {
        AppContextHolder.init(context);
        MeetingManager.getInstance().init(context, url, supportScreenSharing);
        apiService = ServiceFactory.getInstance().create(MeetingApi.class, url + clientApiPath, false);
        serverUrl = url;
        rtmpApiUrl = url;
    }

    /**
     * VIS参加会议
     */
    public void joinVISMeeting(Activity activity, String mqttUrl, String rtmpUrl, String roomId, String signature) {
        MeetingManager.getInstance().startMeeting(activity, mqttUrl, rtmpUrl, roomId, signature);
    }

    /**
     * 参加会议，只传url + roomid + sig
     */
    public void joinVISMeeting(Activity activity, String url, String roomId, String signature, boolean rtmpSot) {
        MeetingManager.getInstance().startMeetingWithFlag(activity, url, roomId, signature, rtmpSot);
    }

    /**
     * VIS参加会议
     */
    public void joinVISMeeting(Activity activity, String mqttUrl, String rtmpUrl, String roomId, String signature, String userId, boolean isAudioOn, boolean isVideoOn, boolean supportScreenSharing, boolean isConsultation, boolean hasChirman, int otherStreamInfo, String speakerId, String recordUserId, boolean screenSharingSpeakerOff) {
        MeetingManager.getInstance().startMeetingWithOptions(activity, mqttUrl, rtmpUrl, roomId, signature, userId, isAudioOn, isVideoOn, supportScreenSharing, isConsultation, hasChirman, otherStreamInfo, speakerId, recordUserId, screenSharingSpeakerOff);
    }

    public void joinVISMeeting(Activity activity, String mqttUrl, String rtmpUrl, String roomId, String signature, String userId, boolean isAudioOn, boolean isVideoOn, boolean supportScreenSharing, boolean isConsultation, boolean hasChirman, int otherStreamInfo, String speakerId, String recordUserId, boolean screenSharingSpeakerOff, boolean hasRemoteFunc) {
        // This overload passes null for slavePushStream; the next overload supplies it.
        MeetingManager.getInstance().startMeetingWithOptionsEx(activity, mqttUrl, rtmpUrl, roomId, signature, userId, isAudioOn, isVideoOn, supportScreenSharing, isConsultation, hasChirman, otherStreamInfo, speakerId, recordUserId, screenSharingSpeakerOff, hasRemoteFunc, null);
    }

    public void joinVISMeeting(Activity activity, String mqttUrl, String rtmpUrl, String roomId, String signature, String userId, boolean isAudioOn, boolean isVideoOn, boolean supportScreenSharing, boolean isConsultation, boolean hasChirman, int otherStreamInfo, String speakerId, String recordUserId, boolean screenSharingSpeakerOff, boolean hasRemoteFunc, String slavePushStream) {
        MeetingManager.getInstance().startMeetingWithOptionsEx(activity, mqttUrl, rtmpUrl, roomId, signature, userId, isAudioOn, isVideoOn, supportScreenSharing, isConsultation, hasChirman, otherStreamInfo, speakerId, recordUserId, screenSharingSpeakerOff, hasRemoteFunc, slavePushStream);
    }

    /**
     * 加入会议
     */
    public void joinMeeting(AppCompatActivity activity, String mqttUrl, String roomId, String signature, String userId) {
        // The short form joins with a null nickname.
        joinMeeting(activity, mqttUrl, roomId, signature, userId, null);
    }

    /**
     * 加入会议
     */
    public void joinMeeting(AppCompatActivity activity, String mqttUrl, String roomId, String signature, String userId, String nickname) {
        // MeetingManager takes the nickname before roomId, so the argument order differs from this
        // method's own.
        MeetingManager.getInstance().launchMeeting(activity, mqttUrl, nickname, roomId, signature, userId);
    }


    /**
     * 加入HD会议
     */
    public void joinHDMeeting(AppCompatActivity activity, String mqttUrl, String rtmpUrl, String roomId, String signature) {
        MeetingManager.getInstance().launchHdMeeting(activity, mqttUrl, rtmpUrl, roomId, signature);
    }

    /**
     * 加入房间
     */
    public void joinRoom(String user, String token, WyCallback<JoinResult> wyCallback) {
        MeetingManager.getInstance().joinRoom(user, token, wyCallback);
    }


    /**
     * 加载WebView
     */
    public void loadWebview(WyWebView webView) {
        // 设置是否允许调试WebView内容
        WebView.setWebContentsDebuggingEnabled(false);
        // The view is only registered with MeetingManager; loading happens there.
        MeetingManager.getInstance().setWebView(webView);
    }

    /**
     * 获取某人某个流的最大分辨率
     */
    public int[] getSuitedResolution(RemoteStream remotestreams, int maxWidth) {
        return MeetingManager.getInstance().computeSuitedResolution(remotestreams, maxWidth);
    }

    /**
     * 创建本地视频流，默认 1280x720 30帧
     */
    public void creatLocalVideoStream(String label) {
        // The label is used as the capture id, with a default of 1280 by 720 at 30 frames per
        // second.
        MeetingManager.getInstance().createCameraCapture(label, 1280, 720, 30);
    }

    /**
     * 创建本地视频流
     */
    public void creatLocalVideoStream(String webSocketId, int width, int height, int frameRate) {
        MeetingManager.getInstance().createCameraCapture(webSocketId, width, height, frameRate);
    }

    /**
     * 创建本地用户
     */
    public void creatLocalUser(boolean autoPublish, String vid, String showName, String roomId, String webSocketId, String token) {
        MeetingManager.getInstance().initUser(autoPublish, vid, showName, roomId, webSocketId, token);
    }

    public void creatLocalUser(boolean autoPublish, String vid, String showName, String roomId, String webSocketId, String token, String nickname) {
        // This overload also passes a nickname to MeetingManager.
        MeetingManager.getInstance().initUserWithProperty(autoPublish, vid, showName, roomId, webSocketId, token, nickname);
    }

    /**
     * 获取本地用户
     */
    public LocalUser getLocalUser() {
        return MeetingManager.getInstance().getLocalUser();
    }

    public boolean hasAttached(String vid) {
        return MeetingManager.getInstance().isSurfaceAttached(vid);
    }

    /**
     * 订阅音频
     */
    public void subscribeAudio(RemoteUser remoteUser) {
        MeetingManager.getInstance().subscribeAudio(remoteUser);
    }


    /**
     * 订阅视频
     */
    public void subscribeVideo(WySurface wySurface, WyStreamBean streamBean) {
        MeetingManager.getInstance().subscribeVideo(wySurface, streamBean);
    }

    /**
     * 取消发布用户视频
     */
    public void unPublishUserVideo(WyStreamBean streamBean) {
        MeetingManager.getInstance().unpublishStream(streamBean);
    }

    /**
     * 取消发布用户视频
     */
    public void unPublishUserVideo(WyStreamBean streamBean, boolean hasScreen) {
        MeetingManager.getInstance().unpublishVideo(streamBean, hasScreen);
    }

    /**
     * 退出会议
     */
    public void exitMeeting() {
        // This releases only MeetingManager and leaves watchSets as they are; clear() empties
        // those too.
        MeetingManager.getInstance().release();
    }

    /**
     * 销毁会议
     */
    public void clear() {
        // The watch sets are emptied under the lock before the meeting is released, so a later
        // publishVideo without force finds no watcher and does not publish.
        synchronized (watchLock) {
            watchSets.clear();
        }

        exitMeeting();
    }

    /**
     * 手动切换摄像头
     */
    public void switchCamera() {
        MeetingManager.getInstance().switchCameraWithoutCallback();
    }

    /**
     * 手动切换摄像头
     */
    public void switchCamera(WyCallback<Boolean> cameraSwitchHandler) {
        MeetingManager.getInstance().switchCameraWithCallback(cameraSwitchHandler);
    }

    /**
     * 发布音频
     */
    public void publishAudio() {
        MeetingManager.getInstance().publishAudio();
    }

    /**
     * 取消发布音频
     */
    public void unPublishAudio() {
        MeetingManager.getInstance().unpublishAudio();
    }

    /**
     * 发布视频流
     */
    public void publishVideo(String vid) {
        // A non-forced publish, so it goes ahead only when the stream has exactly one watcher.
        publishVideo(vid, false);
    }

    /**
     * 取消发布视频，仅在已无观看者时执行
     */
    public void unPublishVideo(String vid) {
        synchronized (watchLock) {
            // The stream is unpublished only when its set exists and is empty. A stream id that
            // was never watched has no set, so nothing happens for it.
            HashSet watchSet = watchSets.get(vid);
            if (watchSet != null && watchSet.size() <= 0) {
                MeetingManager.getInstance().unpublishCapture(vid);
            }
        }
    }

    /**
     * 发布视频流，非强制时仅在恰好有一个观看者时发布
     */
    public void publishVideo(String vid, boolean force) {
        if (!force) {
            HashSet watchSet = watchSets.get(vid);
            // Sizes above zero and at most one mean exactly one watcher. For example, the first
            // watchSelfAdd makes the size 1 and the publish passes, while a second viewer makes it
            // 2 and the call returns early.
            if (watchSet != null && watchSet.size() > 0 && watchSet.size() <= 1) {
                Log.i("MuRtmpOpen", "WySdk.publishVideo pass vid=" + vid + " watchSet=" + watchSet.size());
                MeetingManager.getInstance().publishVideo(vid);
            } else {
                // A missing set, an empty set or more than one watcher only produces log lines;
                // nothing is published.
                Log.i("MuRtmpOpen", "WySdk.publishVideo EARLY_RETURN vid=" + vid + " force=" + force + " watchSet=" + (watchSet == null ? "null" : watchSet.size()));
                Log.d("rtmpxxx", "publishVideo stream lost:" + vid);
            }
        } else {
            Log.i("MuRtmpOpen", "WySdk.publishVideo force vid=" + vid);
            // force skips the watcher check entirely and publishes at once.
            MeetingManager.getInstance().publishVideo(vid);
        }
    }

    /**
     * 是否是主席
     */
    public boolean isChainMan() {
        return MeetingManager.getInstance().isChairman();
    }

    /**
     * 申请 主席权限
     */
    public void applyChainman() {
        MeetingManager.getInstance().requestChairman();
    }

    /**
     * 是否是发言人
     */
    public boolean isSpeaker() {
        return MeetingManager.getInstance().isSpeaker();
    }

    /**
     * 申请发言权限
     */
    public void applySpeaker() {
        MeetingManager.getInstance().requestSpeaker();
    }

    public void cancleSpeaker() {
        MeetingManager.getInstance().cancelSpeaker();
    }

    public void cancelRaiseHand(String vuid) {
        MeetingManager.getInstance().ignoreRaiseHand(vuid);
    }

    public void setAutoAudio(boolean autoAudio) {
        MeetingManager.getInstance().setAutoAudio(autoAudio);
    }

    public void setAutoSpeaker(boolean autoSpeaker) {
        MeetingManager.getInstance().setAutoSpeaker(autoSpeaker);
    }

    public void setCameraLight(boolean useLight) {
        MeetingManager.getInstance().setCameraLight(useLight);
    }

    public boolean canModify() {
        // canModify reports MeetingManager's permission flag; js_modifyEnable relies on it.
        return MeetingManager.getInstance().hasPermission();
    }

    public void sendToChairman(String message) {
        MeetingManager.getInstance().applyChairmanRole(message);
    }

    public void addjoinSuccessListener(JoinSuccessListener joinSuccessListener) {
        MeetingManager.getInstance().addJoinSuccessListener(joinSuccessListener);
    }

    public void removeJoinSuccessListener(JoinSuccessListener joinSuccessListener) {
        MeetingManager.getInstance().removeJoinSuccessListener(joinSuccessListener);
    }

    public int getMaxVideoSurface() {
        return MeetingManager.getInstance().getMaxVideoCount();
    }


    /**
     * 设置会前音频
     */
    public void setAudioMeetingBefore(boolean isBeforeMeeting) {
        MeetingManager.getInstance().setCameraOn(isBeforeMeeting);
    }

    public void setMaxVideoSurfaces(int maxSurfaceCount) {
        MeetingManager.getInstance().setMaxVideoCount(maxSurfaceCount);
    }

    public void openCamera() {
        MeetingManager manager = MeetingManager.getInstance();
        manager.openCamera();
        // After opening, a non-forced publish runs for the main device id, so the camera is
        // published only if that id has exactly one watcher.
        publishVideo(manager.getMainDeviceId());
    }

    public void sendToSpeaker(boolean allowAllSpeaker, String vuid) {
        MeetingManager.getInstance().applySpeakerPermission(allowAllSpeaker, vuid);

    }

    public void closeCamera() {
        MeetingManager manager = MeetingManager.getInstance();
        // The main device's watchers are cleared and the camera closed under one lock, so
        // watchSelfAdd or watchSelfRemove cannot run in between.
        synchronized (watchLock) {
            HashSet watchSet = watchSets.get(manager.getMainDeviceId());
            if (watchSet != null) {
                watchSet.clear();
            }
            manager.closeCamera();
        }
    }

    public void forceLeave(String vuserId) {
        MeetingManager.getInstance().forceLeave(vuserId);

    }

    public void setWyObserver(WyObserver wyObserver) {
        MeetingManager.getInstance().setObserver(wyObserver);
    }

    public void setPublishAudioCallBack(WyCallback<Boolean> publishAudioCallBack) {
        MeetingManager.getInstance().setPublishAudioCallback(publishAudioCallBack);
    }

    public void setPublishAudioLevelCallBack(WyCallback<Integer> publishAudioLevelCallBack) {
        MeetingManager.getInstance().setAudioLevelCallback(publishAudioLevelCallBack);
    }


    public boolean hasmAudio() {
        return MeetingManager.getInstance().isAudioPublished();
    }

    public void checkMeeting(final Context context, final String meeting_id, final WyCallback<WyMeetingResponse> callback) {
        checkMeeting(context, meeting_id, null, callback);
    }

    public void checkMeeting(final Context context, final String meeting_id, String password, final WyCallback<WyMeetingResponse> callback) {
        // A null or empty password skips the signature check and goes straight to fetchMeeting.
        if (!TextUtils.isEmpty(password)) {
            apiService.checkMeetingSig(meeting_id, password, null)
                    .compose(RxTransformers.applySchedulers())
                    .subscribe(new ResponseObserver<WyMeetingResponse>(context) {
                        @Override
                        protected void onResult(WyMeetingResponse data) {
                            // The signature response data is not used; success only chains on to
                            // the meeting lookup, which delivers the result.
                            fetchMeeting(context, meeting_id, callback);
                        }

                        @Override
                        protected void onFailure(String errorCode) {
                            String errorMessage = context.getString(R.string.join_failed);

                            // Known codes get a localized reason. For example, errorCode "1002"
                            // gives join_failed followed by "(" pwd_error ")", and an unknown code
                            // such as "1003" is appended as "(1003)".
                            if ("1001".equals(errorCode)) {
                                errorMessage += "(" + context.getString(R.string.meeting_not_found) + ")";
                            } else if ("1002".equals(errorCode)) {
                                errorMessage += "(" + context.getString(R.string.pwd_error) + ")";
                            } else {
                                errorMessage += "(" + errorCode + ")";
                            }

                            WyError error = new WyError(errorMessage);
                            if (callback != null) {
                                callback.onFailed(error);
                            }
                        }
                    });
        } else {
            fetchMeeting(context, meeting_id, callback);
        }
    }

    private void fetchMeeting(final Context context, final String meeting_id, final WyCallback<WyMeetingResponse> callback) {
        apiService.getMeeting(meeting_id)
                .compose(RxTransformers.applySchedulers())
                .subscribe(new ResponseObserver<WyMeetingResponse>(context) {
                    @Override
                    protected void onResult(WyMeetingResponse data) {
                        // The meeting is stored before it is checked, so an invalid response still
                        // replaces the previous value.
                        meeting = data.getMeeting();

                        // The file service uses the response's docServer when it is present, and
                        // otherwise the host url, each with clientApiPath appended. It is rebuilt
                        // even when the meeting turns out to be invalid.
                        if (!TextUtils.isEmpty(data.getDocServer())) {
                            docService = ServiceFactory.getInstance().create(FileApi.class, data.getDocServer() + clientApiPath, false);
                        } else {
                            docService = ServiceFactory.getInstance().create(FileApi.class, MeetingManager.getInstance().getHostUrl() + clientApiPath, false);
                        }

                        // Success needs both a meeting and a room id. Otherwise the failure text
                        // is "内容不存在".
                        if (meeting != null && meeting.getRoomid() != null) {
                            callback.onSuccess(data);
                        } else {
                            WyError error = new WyError("内容不存在");
                            if (callback != null) {
                                callback.onFailed(error);
                            }
                        }
                    }

                    @Override
                    protected void onFailure(String errorMessage) {
                        // Failure text is "加入失败" followed by the server message in parentheses.
                        WyError error = new WyError("加入失败" + "(" + errorMessage + ")");
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }
                });
    }

    /**
     * 举手
     */
    public void raiseHand(ResultCallback<Void> callback) {
        MeetingManager.getInstance().raiseHand(callback);
    }

    /**
     * 设置连接监听
     */
    public void setConnectionListener(ConnectionListener cameraCtrlObserver) {
        MeetingManager.getInstance().setConnectionListener(cameraCtrlObserver);
    }

    public void setChairmanControlListenner(ChairmanControlListenner chairmanControlListenner) {
        MeetingManager.getInstance().setControlListener(chairmanControlListenner);
    }


    public void setChairmanFunctionCenterListenner(ChairmanFuctionCenterListenner chairmanFuctionCenterListenner) {
        MeetingManager.getInstance().setListener(chairmanFuctionCenterListenner);
    }

    /**
     * 裁剪缩放
     */
    public void zoomCrop(float newZoom) {
        // The zoom value is forwarded as a focus distance.
        MeetingManager.getInstance().setFocusDistance(newZoom);
    }

    /**
     * 发送通知
     */
    public void sendNotification(String message, ResultCallback<Void> callback) {
        MeetingManager.getInstance().sendNotificationAsync(message, callback);
    }

    /**
     * 发送文字消息
     */
    public void sendTextMessage(String message, ResultCallback<MessageBean> callback) {
        MeetingManager.getInstance().sendMessage(message, callback);
    }

    /**
     * 设置主席控制监听
     */
    public void setControlChairmanObserver(ControlChairmanObserver controlChairmanObserver) {
        MeetingManager.getInstance().setControlChairmanObserver(controlChairmanObserver);
    }

    /**
     * 设置消息监听
     */
    public void setMessageObserver(MessageObserver messageObserver) {
        MeetingManager.getInstance().setMessageObserver(messageObserver);
    }

    /**
     * 设置流监听
     */
    public void setStreamObserver(StreamObserver streamObserver) {
        MeetingManager.getInstance().setStreamObserver(streamObserver);
    }

    public void setVideoControlObserver(VideoControlObserver videoControlObserver) {
        MeetingManager.getInstance().setVideoControlObserver(videoControlObserver);
    }

    /**
     * 设置视频播放优化开关
     */
    public void setSuitedResolution(boolean suitedResolution) {
        MeetingManager.getInstance().setSuitedResolution(suitedResolution);
    }

    public boolean isSuitedResolution() {
        return MeetingManager.getInstance().isSuitedResolution();
    }

    public EglBase getRootEglBase() {
        return MeetingManager.getEglBase();
    }

    public void setCameraCtrlObserver(CameraCtrlObserver cameraCtrlObserver) {
        MeetingManager.getInstance().setCameraCtrlObserver(cameraCtrlObserver);
    }

    /**
     * 发送双流
     */
    public void startScreen(Intent intent) {
        // Defaults to a 1280 by 720 capture with no completion runnable.
        startScreen(intent, 1280, 720);
    }

    /**
     * 发送双流
     */
    public void startScreen(Intent intent, int webWidth, int webHeight) {
        startScreen(intent, webWidth, webHeight, null);
    }

    /**
     * 发送双流
     */
    public void startScreen(Intent intent, int webWidth, int webHeight, Runnable runnable) {
        // The runnable is passed through to MeetingManager along with the capture size; the
        // shorter overloads pass null or the default size.
        MeetingManager.getInstance().startScreenShare(intent, webWidth, webHeight, runnable);
    }

    /**
     * 发送双流
     */
    public void startScreen(Intent intent, Runnable runnable) {
        startScreen(intent, 1280, 720, runnable);
    }

    /**
     * 结束所有共享
     */
    public void sendEndAllShare() {
        MeetingManager.getInstance().endAllShare();
    }

    /**
     * 停止屏幕共享
     */
    public void stopScreen() {
        MeetingManager.getInstance().stopScreenStream();
    }

    /**
     * 按屏幕方向更新屏幕采集
     */
    public void updateScreenCaptureForDisplayOrientation() {
        MeetingManager.getInstance().updateScreenOrientation();
    }

    /**
     * 设置抗频闪模式
     */
    public void setAntiBandMode(int flashMode) {
        MeetingManager.getInstance().setAntiBandMode(flashMode);
    }

    public boolean focusCamera(int eventX, int eventY, int width, int height) {
        return MeetingManager.getInstance().focusCamera(eventX, eventY, width, height);
    }

    public boolean zoomCamera(float newZoom) {
        return MeetingManager.getInstance().setZoomLevel(newZoom);
    }

    public boolean exposureCamera(int offset) {
        return MeetingManager.getInstance().exposureCamera(offset);
    }

    public void lockCameraFocus(boolean lock) {
        MeetingManager.getInstance().lockCameraFocus(lock);
    }

    public void lockCameraExposure(boolean lock) {
        MeetingManager.getInstance().lockCameraExposure(lock);
    }

    public void panTiltCamera(int panChange, int tiltChange) {
        // The two-argument form forwards the pan and tilt changes to changeCaptureSize, while the
        // three-argument form below forwards to panTiltCamera.
        MeetingManager.getInstance().changeCaptureSize(panChange, tiltChange);
    }

    public void panTiltCamera(int eventX, int eventY, int zoom) {
        MeetingManager.getInstance().panTiltCamera(eventX, eventY, zoom);
    }

    public void resetCameraPanTilt() {
        MeetingManager.getInstance().onPreviewReady();
    }

    public int getScreenHeight() {
        return MeetingManager.getInstance().getScreenHeight();
    }

    public int getScreenWidth() {
        return MeetingManager.getInstance().getScreenWidth();
    }

    public void restStartCapturer() {
        // Restarts capture with the default 1280 by 720 at 30 frames per second.
        MeetingManager.getInstance().adjustCaptureParams(1280, 720, 30);
    }

    public void restStartCapturer(int width, int height, int frameRate) {
        MeetingManager.getInstance().adjustCaptureParams(width, height, frameRate);
    }

    public void restStartExtraCapturer(int width, int height, int frameRate) {
        // Applies only to the extra camera's format; the main camera uses restStartCapturer.
        MeetingManager.getInstance().setExtraCameraFormat(width, height, frameRate);
    }

    public String getMqttUrl() {
        return MeetingManager.getInstance().getHost();
    }

    public void videoUpdateOptions(Subscription subscription, Subscription.ResolutionUpdate resolutionUpdate, ResultCallback<Void> callback) {
        MeetingManager.getInstance().updateResolution(subscription, resolutionUpdate, callback);
    }

    public void watchSelfAdd(String srteamid, String mine) {
        synchronized (watchLock) {
            // The first watcher creates the set. Because it is a HashSet, adding the same token
            // twice counts once: add("s1", "a") twice leaves a size of 1. No publish happens here,
            // so publishVideo has to be called afterwards.
            if (watchSets.containsKey(srteamid)) {
                watchSets.get(srteamid).add(mine);
            } else {
                HashSet set = new HashSet();
                set.add(mine);
                watchSets.put(srteamid, set);
            }
        }
    }

    public String getDeviceId(Context context) {
        String deviceId = "";
        String simSerial;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without the phone-state permission these reads throw SecurityException, and the catch
        // leaves the device and SIM values empty.
        try {
            String imei = "" + tm.getDeviceId();
            simSerial = "" + tm.getSimSerialNumber();
            deviceId = imei;
        } catch (SecurityException e) {
            simSerial = "";
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode()) << 32 | simSerial.hashCode());

        // The value returned is the Settings.Secure ANDROID_ID string.
        return androidId;
    }

    public void watchSelfRemove(String steamId, String del) {
        synchronized (watchLock) {
            // An empty stream id removes the watcher from every stream and re-checks each one for
            // unpublishing. The nested unPublishVideo call takes watchLock again, which works
            // because Java monitors are reentrant.
            if (steamId.equals("")) {
                for (String key : watchSets.keySet()) {
                    watchSets.get(key).remove(del);
                    unPublishVideo(key);
                }
            } else {
                // An unknown stream id is ignored. Otherwise the watcher is removed, and the
                // stream is unpublished if no watchers remain.
                if (watchSets.get(steamId) != null) {
                    watchSets.get(steamId).remove(del);
                    unPublishVideo(steamId);
                }
            }
        }
    }

    public void getMeetingChairmanVersion(Context context, String meeting, String vuid, WyCallback<ChairmanVersionResponse> callback) {
        // The request and response pass through unchanged, and ResponseObserver decides between
        // onResult and onFailure.
        apiService.getChairmanVersion(meeting, vuid)
                .compose(RxTransformers.applySchedulers())
                .subscribe(new ResponseObserver<ChairmanVersionResponse>(context) {

                    @Override
                    protected void onResult(ChairmanVersionResponse data) {
                        // 获取版本成功
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    }

                    @Override
                    protected void onFailure(String errorMessage) {
                        // 获取版本失败
                        WyError error = new WyError(errorMessage);
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }
                });
    }

    public FileApi getDocService() {
        // Null until fetchMeeting has succeeded once.
        return docService;
    }

    public void updateMeetingChairmanVersion(Context context, String meeting, String vuid, int currentVersionCode,
                                             int targetVersionCode, int recordUserVersionCode, int userGuidVersionCode,
                                             int functionSwitchVersionCode, int designCenterVersionCode,
                                             String vuids, WyCallback<ChaimanVersionUpdateResponse> callback) {
        // All version codes and the vuids text are forwarded as given. The result reaches the
        // callback through ResponseObserver, the same way as in getMeetingChairmanVersion.
        apiService.updateChairmanVersion(
                        meeting,
                        vuid,
                        currentVersionCode,
                        targetVersionCode,
                        recordUserVersionCode,
                        userGuidVersionCode,
                        functionSwitchVersionCode,
                        designCenterVersionCode,
                        vuids
                )
                .compose(RxTransformers.applySchedulers())
                .subscribe(new ResponseObserver<ChaimanVersionUpdateResponse>(context) {
                    @Override
                    protected void onResult(ChaimanVersionUpdateResponse data) {
                        // 版本更新返回成功
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    }

                    @Override
                    protected void onFailure(String errorMessage) {
                        // 版本更新返回失败
                        WyError error = new WyError(errorMessage);
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }
                });
    }

}
