/*
 * Forwards whiteboard commands from the app to script functions under GLOBAL.phone inside a
 * WebView, through one lazily created instance. setWebView must be called before any command, and
 * again after destroyWebView. Most commands post a runnable to the view, build a script call
 * string and run it with loadUrl or evaluateJavascript. Clearing and enabling editing first ask
 * UserSession for control rights and stop with a toast if they are missing; paging passes the
 * rights as a flag to the script instead.
 */
package app.meeting;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class WhiteBoardBridge {
    private static WhiteBoardBridge instance = null;
    private WebView webView;
    private static final String logTag = "m";
    private static Object lock = new Object();

    void setWebView(WebView webView) {
        this.webView = webView;
    }

    static WhiteBoardBridge getInstance() {
        // One static lock guards lazy creation, so only one instance exists even if several
        // threads ask at once.
        synchronized (lock) {
            if (WhiteBoardBridge.instance == null) {
                WhiteBoardBridge.instance = new WhiteBoardBridge();
            }
            return instance;
        }
    }

    void openFile(String fid, int total, boolean listType, int page, String fileName, String url, String fileType, String filePathRoot, String filePath) {
        // post runs the script later on the view's thread, which is where WebView calls must run.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // fid and total are inserted unquoted, so fid must already be a valid script
                // expression. page is wrapped in quotes. For fid "12", total 3, listType true and
                // page 1 this starts GLOBAL.phone.openFile(12,3,true,"1".
                String openFileStr = "javascript:GLOBAL.phone.openFile(" + fid + "," + total + "," + listType + "," + "\"" + page + "\"";
                // Only media files get the five extra arguments, each quoted and escaped by
                // JSONObject.quote.
                if ("media".equals(fileType)) {
                    openFileStr += "," + JSONObject.quote(fileName) + "," + JSONObject.quote(url) + "," + JSONObject.quote(fileType) + "," + JSONObject.quote(filePathRoot) + "," + JSONObject.quote(filePath);
                }
                openFileStr += ");";
                webView.evaluateJavascript(openFileStr, null);

                LogHelper.i(logTag, openFileStr);
            }
        });
    }

    void refreshFile(String fid, boolean type, boolean b) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:GLOBAL.phone.refreshFile(" + fid + "," + type + "," + b + ");");
            }
        });
    }

    void draw(String json) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The JSON text is parsed and re-serialised by toScriptValue, so text that cannot
                // be parsed reaches the script as null.
                webView.evaluateJavascript("javascript:GLOBAL.phone.draw(" + toScriptValue(json) + ");", null);
            }
        });
    }

    void sendWbOperation(String action) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // action is spliced in as given and must already be a valid script expression.
                webView.loadUrl("javascript:GLOBAL.phone.wbOperation(" + action + ");");
            }
        });
    }

    void openWhiteBoard(int paintType, boolean enableDraw) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:GLOBAL.phone.openWhiteBoard(" + paintType + "," + enableDraw + ");");
            }
        });
    }

    void setPaintSize(final Integer size) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a null Integer into the text null, which the script
                // receives as null.
                webView.loadUrl("javascript:GLOBAL.phone.setPaintSize(" + String.valueOf(size) + ");");
            }
        });
    }

    void setPaintType(final int paintType) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:GLOBAL.phone.setPaintType(" + paintType + ");");
            }
        });

    }

    void setPaintColor(final String colorCode) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:GLOBAL.phone.setPaintColor(" + JSONObject.quote(colorCode) + ");", null);
            }
        });
    }

    void setEditable(final boolean editable) {
        // Rights are checked only when enabling editing; turning editing off always goes through.
        if (editable && UserSession.getInstance().requirePermission()) {
            return;
        }

        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:GLOBAL.phone.modifyEnable(" + editable + ");");
            }
        });
    }

    void destroyWebView() {
        if (webView != null) {
            // Destroys the view and drops the reference; any later command needs a fresh
            // setWebView first.
            webView.destroy();
            webView = null;
        }
    }

    // region Common Methods
    void requestClear() {
        // Shows the permission toast and skips clearing when the user lacks control rights.
        if (UserSession.getInstance().requirePermission()) {
            return;
        }

        webView.post(this::clearDraw);
    }

    void requestUndo() {
        webView.post(this::undo);
    }

    void requestRedo() {
        webView.post(this::redo);
    }

    void pageLeft(final ValueCallback<String> resultCallback) {
        // Rights are read on the calling thread when the request is made, not when the posted
        // script runs.
        boolean hasChain = UserSession.getInstance().hasControlRight();
        webView.post(() -> callPageLeft(hasChain, resultCallback));
    }

    void pageRight(final ValueCallback<String> resultCallback) {
        boolean hasChain = UserSession.getInstance().hasControlRight();
        webView.post(() -> callPageRight(hasChain, resultCallback));
    }
    //endregion

    // region Script Calls
    private void callPageLeft(boolean hasChain, ValueCallback<String> resultCallback) {
        // The script's return value, as JSON text, is delivered to resultCallback.
        webView.evaluateJavascript("javascript:GLOBAL.phone.pageLeft(" + hasChain + ");", resultCallback);
    }

    private void callPageRight(boolean hasChain, ValueCallback<String> resultCallback) {
        webView.evaluateJavascript("javascript:GLOBAL.phone.pageRight(" + hasChain + ");", resultCallback);
    }

    private void undo() {
        webView.loadUrl("javascript:GLOBAL.phone.undo();");
    }

    private void redo() {
        webView.loadUrl("javascript:GLOBAL.phone.redo();");
    }

    private void clearDraw() {
        webView.loadUrl("javascript:GLOBAL.phone.clearDraw();");
    }

    /**
     * Turns JSON text into a script literal. Parsed strings are re-quoted, while numbers,
     * booleans, objects and arrays keep their JSON text; for example [1,2] stays [1,2]. Text that
     * fails to parse becomes null.
     */
    private static String toScriptValue(String json) {
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
            return String.valueOf(value);
        } catch (JSONException e) {
            return "null";
        }
    }
    //endregion
}
