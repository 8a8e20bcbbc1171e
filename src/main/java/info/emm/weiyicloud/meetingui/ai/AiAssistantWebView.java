/*
 * A WebView that loads a bundled assistant page from the app assets and connects it to native code
 * in both directions. Page scripts call the JsBridge object exposed as JSAiAssistantInterface.
 * Each call is posted to the view's thread and, when an AiAssistantHost is set, has its JSON
 * argument unpacked and forwarded to the host. Native code answers by running scripts against
 * window.AiAssistantNative: sendCallback answers requests that carry a callback id, and the other
 * send methods push events. loadAssistant clears pageLoaded and onPageFinished sets it again, then
 * pushes the current orientation.
 */
package info.emm.weiyicloud.meetingui.ai;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AI 助手 WebView 封装（基于官方 WebView，非 X5 内核）
 */
public class AiAssistantWebView extends WebView {

    /**
     * The native side of the bridge. Each method receives one JsBridge call after it has moved to
     * the UI thread. Methods that take a callbackId receive the id that sendCallback needs to
     * route an answer back to the page.
     */
    public interface AiAssistantHost {
        void stopAsr2();
        void notifySceneInfo2(int sceneType, int conType);
        void captureSnapshot2(String callbackId);
        void persistAiSupport(String action, String userId);
        void sendAiSupport2(String action, String userId, String msg);
        void saveFile2(String callbackId, String name, String base64, String mime);
        void setPromptButtonVisible2(boolean visible);
        /**
         * The returned object becomes the data field of the {"ok":true,...} answer that
         * getMeetingContext sends.
         */
        JSONObject getMeetingContext2();
        void pickAlbumImage2(String callbackId);
        void resolveUserInfo2(String callbackId, String userId);
        void setShorthandRecording2(boolean active);
        void startAsr2();
        void showToast(String msg);
        void closePanel();
        void updateCustomPrompt2(String prompt);
        void onReady();
        void setPromptButtonText2(String text);
    }

    /**
     * While this is null, postIfHost drops every page call without answering, including calls that
     * carry a callback id.
     */
    private AiAssistantHost host;
    /**
     * Set by onPageFinished and cleared by loadAssistant; read through isPageLoaded.
     */
    private boolean pageLoaded;

    public AiAssistantWebView(Context context) {
        super(context);
        initSettings();
    }

    public AiAssistantWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public AiAssistantWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSettings();
    }

    /**
     * Every constructor calls this, so each instance gets the same settings, bridge and client
     * before any page loads.
     */
    private void initSettings() {
        setBackgroundColor(Color.WHITE);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // The page may load file URLs, but a file-URL page's scripts get no access to other file
        // URLs or to other origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // A wide viewport with overview mode lays the page out at its own viewport width and
        // scales it to fit the view.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some plain-HTTP subresources load inside an HTTPS page
            // instead of blocking all of them.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // In debuggable builds, enables remote debugging of every WebView in the process, not only this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The page reaches this object as JSAiAssistantInterface; from API 17, only methods
        // annotated with @JavascriptInterface are callable.
        addJavascriptInterface(new JsBridge(), "JSAiAssistantInterface");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The flag is set before the orientation push; sendOrientation is posted, so its
                // script runs after this callback returns.
                pageLoaded = true;
                // Only ORIENTATION_LANDSCAPE sends true; portrait and undefined both send false.
                sendOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors go only to the default handling and leave pageLoaded unchanged.
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the request instead of proceeding.
                handler.cancel();
            }
        });
    }

    /**
     * Returns without doing anything if no host is set; otherwise queues r on the UI thread,
     * because bridge methods run on a WebView background thread. Each runnable checks host again,
     * since setHost may change it before r runs.
     */
    private void postIfHost(Runnable r) {
        if (host == null) return;
        post(r);
    }

    /**
     * Methods the page calls. Most take a JSON string and fall back to defaults when a field is
     * missing or parsing fails. The exceptions are the AI support calls, which skip the host on
     * bad JSON, and toast, which falls back to its raw argument.
     */
    private class JsBridge {
        @JavascriptInterface
        public void ready() {
            postIfHost(() -> {
                if (host != null) {
                    host.onReady();
                }
            });
        }

        @JavascriptInterface
        public void close() {
            postIfHost(() -> {
                if (host != null) {
                    host.closePanel();
                }
            });
        }

        @JavascriptInterface
        public void getMeetingContext(String callbackId) {
            postIfHost(() -> {
                // Builds {"ok":true,"data":...}; if host is null by the time this runs, data is an
                // empty object.
                JSONObject ok = new JSONObject();
                try {
                    ok.put("ok", true);
                    ok.put("data", host != null ? host.getMeetingContext2() : new JSONObject());
                } catch (JSONException ignored) {
                }
                sendCallback(callbackId, ok);
            });
        }

        @JavascriptInterface
        public void startAsr() {
            postIfHost(() -> {
                if (host != null) {
                    host.startAsr2();
                }
            });
        }

        @JavascriptInterface
        public void stopAsr() {
            postIfHost(() -> {
                if (host != null) {
                    host.stopAsr2();
                }
            });
        }

        @JavascriptInterface
        public void notifySceneInfo(String sceneInfoJson) {
            postIfHost(() -> {
                // Unparsable JSON or missing fields leave 0; e.g. {"sceneType":2} gives sceneType
                // 2 and conType 0.
                int sceneType = 0;
                int conType = 0;
                try {
                    JSONObject j = new JSONObject(sceneInfoJson);
                    sceneType = j.optInt("sceneType", 0);
                    conType = j.optInt("conType", 0);
                } catch (JSONException ignored) {
                }
                if (host != null) {
                    host.notifySceneInfo2(sceneType, conType);
                }
            });
        }

        @JavascriptInterface
        public void persistAiSupportSignal(String actionJson) {
            postIfHost(() -> {
                // Unparsable JSON skips the host call entirely; a missing userId passes null, and
                // a missing action passes an empty string.
                try {
                    JSONObject j = new JSONObject(actionJson);
                    if (host != null) {
                        host.persistAiSupport(j.optString("action"), j.optString("userId", null));
                    }
                } catch (JSONException ignored) {
                }
            });
        }

        @JavascriptInterface
        public void sendAiSupport(String actionJson) {
            postIfHost(() -> {
                try {
                    JSONObject j = new JSONObject(actionJson);
                    String action = j.optString("action");
                    String uid = j.optString("userId", null);
                    // msg is null when the key is absent, while a missing action becomes an empty
                    // string.
                    String msg = j.has("msg") ? j.optString("msg") : null;
                    if (host != null) {
                        host.sendAiSupport2(action, uid, msg);
                    }
                } catch (JSONException ignored) {
                }
            });
        }

        @JavascriptInterface
        public void captureSnapshot(String callbackId) {
            postIfHost(() -> {
                if (host != null) {
                    host.captureSnapshot2(callbackId);
                } else {
                    JSONObject r = new JSONObject();
                    try {
                        r.put("ok", false);
                        r.put("error", "no host");
                    } catch (JSONException ignored) {
                    }
                    sendCallback(callbackId, r);
                }
            });
        }

        @JavascriptInterface
        public void pickAlbumImage(String callbackId) {
            postIfHost(() -> {
                if (host != null) {
                    host.pickAlbumImage2(callbackId);
                } else {
                    JSONObject r = new JSONObject();
                    try {
                        r.put("ok", false);
                        r.put("error", "no host");
                    } catch (JSONException ignored) {
                    }
                    sendCallback(callbackId, r);
                }
            });
        }

        @JavascriptInterface
        public void saveFile(String jsonPayload) {
            postIfHost(() -> {
                // Defaults apply field by field; e.g. {"filename":"a.txt"} passes callbackId "",
                // name a.txt, base64 "" and mime application/octet-stream.
                String callbackId = "";
                String name = "file";
                String base64 = "";
                String mime = "application/octet-stream";
                try {
                    JSONObject j = new JSONObject(jsonPayload);
                    callbackId = j.optString("callbackId", "");
                    name = j.optString("filename", "file");
                    base64 = j.optString("base64", "");
                    mime = j.optString("mime", "application/octet-stream");
                } catch (JSONException ignored) {
                }
                if (host != null) {
                    host.saveFile2(callbackId, name, base64, mime);
                } else {
                    JSONObject r = new JSONObject();
                    try {
                        r.put("ok", false);
                        r.put("error", "no host");
                    } catch (JSONException ignored) {
                    }
                    sendCallback(callbackId, r);
                }
            });
        }

        @JavascriptInterface
        public void resolveUserInfo(String jsonPayload) {
            postIfHost(() -> {
                // Both fields default to empty strings, so bad JSON still reaches the host with an
                // empty id and an empty user.
                String callbackId = "";
                String uid = "";
                try {
                    JSONObject j = new JSONObject(jsonPayload);
                    callbackId = j.optString("callbackId", "");
                    uid = j.optString("userId", "");
                } catch (JSONException ignored) {
                }
                if (host != null) {
                    host.resolveUserInfo2(callbackId, uid);
                }
            });
        }

        @JavascriptInterface
        public void setShorthandRecording(String payload) {
            postIfHost(() -> {
                // Only a "recording" field that is true turns recording on; a missing field or bad
                // JSON sends false.
                boolean active = false;
                try {
                    JSONObject j = new JSONObject(payload);
                    active = j.optBoolean("recording", false);
                } catch (JSONException ignored) {
                }
                if (host != null) {
                    host.setShorthandRecording2(active);
                }
            });
        }

        @JavascriptInterface
        public void setPromptButtonText(String text) {
            postIfHost(() -> {
                // The argument is a JSON wrapper, not the text itself: {"text":"Ask"} sends Ask,
                // while plain text fails to parse and sends an empty string.
                String t = "";
                try {
                    JSONObject j = new JSONObject(text);
                    t = j.optString("text", "");
                } catch (JSONException ignored) {
                }
                if (host != null) {
                    host.setPromptButtonText2(t);
                }
            });
        }

        @JavascriptInterface
        public void setPromptButtonVisible(String payload) {
            postIfHost(() -> {
                // Only "visible": true shows the button; anything else, including bad JSON, sends
                // false.
                boolean vis = false;
                try {
                    JSONObject j = new JSONObject(payload);
                    vis = j.optBoolean("visible", false);
                } catch (JSONException ignored) {
                }
                if (host != null) {
                    host.setPromptButtonVisible2(vis);
                }
            });
        }

        @JavascriptInterface
        public void updateCustomPrompt(String prompt) {
            postIfHost(() -> {
                // {"prompt":"x"} sends x; bad JSON or a missing key sends an empty string.
                String p = "";
                try {
                    JSONObject j = new JSONObject(prompt);
                    p = j.optString("prompt", "");
                } catch (JSONException ignored) {
                }
                if (host != null) {
                    host.updateCustomPrompt2(p);
                }
            });
        }

        @JavascriptInterface
        public void toast(String msg) {
            postIfHost(() -> {
                // A message that is not JSON is shown as is, and a JSON object without a msg key
                // shows the whole raw string.
                String m = msg;
                try {
                    JSONObject j = new JSONObject(msg);
                    m = j.optString("msg", msg);
                } catch (JSONException ignored) {
                }
                if (host != null) {
                    host.showToast(m);
                }
            });
        }
    }

    /**
     * Turns s into a JSON-quoted string literal, so payloads reach the page as strings that it
     * parses itself; e.g. {"a":1} becomes "{\"a\":1}". Any exception yields an empty literal.
     */
    private static String quote(String s) {
        try {
            return JSONObject.quote(s);
        } catch (Exception e) {
            return "\"\"";
        }
    }

    /**
     * Every script is posted, so it runs on the UI thread, in call order, even when sent from
     * another thread.
     */
    private void postScript(String js) {
        post(() -> executeScript(js));
    }

    private void executeScript(String js) {
        // evaluateJavascript exists from API 19; older versions run the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(js, null);
        } else {
            loadUrl("javascript:" + js);
        }
    }

    public void sendCallback(String callbackId, JSONObject result) {
        // An empty or null id sends nothing.
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        JSONObject payload = result == null ? new JSONObject() : result;
        String detail = quote(payload.toString());
        // The guard on window.AiAssistantNative makes the call a no-op before the page defines
        // that object; e.g. id cb1 with {"ok":true} runs
        // AiAssistantNative.onCallback("cb1","{\"ok\":true}").
        postScript("window.AiAssistantNative && AiAssistantNative.onCallback(" + quote(callbackId) + "," + detail + ");");
    }

    public void sendAsrResult(String text, boolean isFinal) {
        JSONObject o = new JSONObject();
        try {
            // A null text is sent as an empty string, so the page always receives both fields.
            o.put("text", text == null ? "" : text);
            o.put("isFinal", isFinal);
        } catch (JSONException ignored) {
        }
        postScript("window.AiAssistantNative && AiAssistantNative.onAsrResult(" + quote(o.toString()) + ");");
    }

    public void sendAiSupportData(JSONObject data) {
        // Null data sends nothing, whereas sendInit sends an empty object for null.
        if (data == null) {
            return;
        }
        postScript("window.AiAssistantNative && AiAssistantNative.onAiSupport(" + quote(data.toString()) + ");");
    }

    public void sendOrientation(boolean landscape) {
        JSONObject o = new JSONObject();
        try {
            o.put("landscape", landscape);
        } catch (JSONException ignored) {
        }
        postScript("window.AiAssistantNative && AiAssistantNative.onOrientationChanged(" + quote(o.toString()) + ");");
    }

    public void sendInit(JSONObject data) {
        // The object is sent as a quoted JSON string, as with every other push.
        JSONObject payload = data == null ? new JSONObject() : data;
        postScript("window.AiAssistantNative && AiAssistantNative.onInit(" + quote(payload.toString()) + ");");
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    /**
     * Clearing the flag first keeps isPageLoaded false until this load's onPageFinished. Scripts
     * posted before the page defines AiAssistantNative do nothing because of the guard.
     */
    public void loadAssistant() {
        pageLoaded = false;
        loadUrl("file:///android_asset/ai-assistant/index.html");
    }

    /**
     * A null prompt becomes an empty string inside {"prompt":...}.
     */
    public void sendCustomPrompt(String prompt) {
        JSONObject o = new JSONObject();
        try {
            o.put("prompt", prompt == null ? "" : prompt);
        } catch (JSONException ignored) {
        }
        postScript("window.AiAssistantNative && AiAssistantNative.onCustomPromptChanged(" + quote(o.toString()) + ");");
    }

    /**
     * Passing null detaches the host, after which postIfHost drops page calls.
     */
    public void setHost(AiAssistantHost host) {
        this.host = host;
    }
}
