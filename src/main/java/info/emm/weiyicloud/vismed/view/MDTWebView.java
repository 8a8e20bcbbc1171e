/*
 * Hosts a web page loaded from the SDK's API URL plus "/im/speaker" and links it with native code
 * in both directions. The view sets itself up in every constructor, and a WebViewClient reloads
 * the page after load errors. Page script calls JsInterface, which forwards each call to a single
 * optional JsBridgeObserver. The send and get methods call functions on the page's GLOBAL.phone
 * object. They post to the view's UI thread so they can be called from any thread.
 */
package info.emm.weiyicloud.vismed.view;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import info.emm.weiyicloud.WySdk;

import org.json.JSONObject;

public class MDTWebView extends WebView {
    /**
     * Holds at most one listener, and a new one replaces the old. While it is null, calls from the
     * page are dropped, except back.
     */
    private JsBridgeObserver jsBridgeObserver;
    /**
     * The Callbacks from JS Bridge {@link info.emm.weiyicloud.vismed.view.MDTWebView.JsInterface}
     */
    public interface JsBridgeObserver{
        /**
         * Called when the page reports that its setup is done.
         */
        void onInitCompleted();
        /**
         * Reached when the page answers getASRRequestParam, or whenever the page calls
         * aSRRequestParam by itself.
         */
        void onAsrRequestParam(String url, String params);
        void onStartAsr();
        void onStopAsr();
        void syncMdt(String data);
    }

    public MDTWebView(Context context) {
        super(context);
        initWebView();
    }

    public MDTWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public MDTWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }

    public MDTWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWebView();
    }

    /**
     * Runs from each constructor, so every inflated or coded instance gets the same settings and
     * starts loading at once.
     */
    private void initWebView() {
        // 首先使背景透明
        setBackgroundColor(0);

        WebView.setWebContentsDebuggingEnabled(true);//允许调试模式
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);//开启Javascript

        getSettings().setSupportZoom(false);// 不支持缩放
        getSettings().setBuiltInZoomControls(false);// 手动缩放控制按钮
        getSettings().setDisplayZoomControls(false);// 不显示缩放按钮
        setHorizontalScrollBarEnabled(false);// 不显示水平滚动条
        setVerticalScrollBarEnabled(false);// 不显示垂直滚动条
        getSettings().setUseWideViewPort(true);// 开启或关闭自动缩放到全屏

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 设置单列布局算法
        // 自动调节变焦变焦
        getSettings().setLoadWithOverviewMode(true);
        // 接受混合模式资源（适用于android5.0）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // 不使用缓存:
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 关闭画图缓存
        setDrawingCacheEnabled(false);
        getSettings().setDefaultTextEncodingName("utf_8");
        //允许JavaScript 访问 localStorage
        getSettings().setDomStorageEnabled(true);
        // The retry client is set before loadUrl, so errors from the very first load already
        // trigger retries.
        setWebViewClient(new RetryWebViewClient());

        // 显示
        loadUrl(WySdk.getInstance().getApiUrl()+"/im/speaker");
        // Page script reaches the JsInterface methods through the global name JSMDTInterface.
        addJavascriptInterface(new JsInterface(), "JSMDTInterface");

    }
    private class RetryWebViewClient extends WebViewClient {
        /**
         * Counts reloads since the last page finish that had no error. It belongs to this client,
         * so it is shared by all loads in this view.
         */
        private int retryCount = 0;
        private boolean loadFailed;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 加载成功才重置重试计数器
            if (!loadFailed) retryCount = 0;
            loadFailed = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            loadFailed = true;
            // 设置最大重试次数
            int maxRetryCount = 3;

            // Example: three errors in a row raise retryCount to 1, 2 and 3, each with a reload. A
            // fourth error reloads nothing until a clean finish resets the count.
            if (retryCount < maxRetryCount) {
                // 如果未达到最大重试次数，则进行重试
                retryCount++;
                // 重新加载页面
                view.reload();
            }
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // A certificate error is never retried, and the page stays unloaded.
            handler.cancel(); // 证书错误时取消加载
        }

    }
    private class JsInterface {
        /**
         * 回传语音识别请求参数
         */
        @JavascriptInterface
        public void aSRRequestParam(String url, String params) {
            // Methods marked with @JavascriptInterface run on a WebView background thread, not the
            // UI thread. The observer is therefore called on that thread, and it must switch
            // threads itself before touching views.
            if(getMDTJSBridgeObserver() != null)
                getMDTJSBridgeObserver().onAsrRequestParam( url,  params);
        }

        /**
         * 开启语音识别
         */
        @JavascriptInterface
        public void startASR() {
            if(getMDTJSBridgeObserver() != null)
                getMDTJSBridgeObserver().onStartAsr();
        }

        /**
         * 关闭语音识别
         */
        @JavascriptInterface
        public void stopASR() {
            if(getMDTJSBridgeObserver() != null)
                getMDTJSBridgeObserver().onStopAsr();
        }

        /**
         * 初始化完成
         */
        @JavascriptInterface
        public void initCompleted() {
            if(getMDTJSBridgeObserver() != null)
                getMDTJSBridgeObserver().onInitCompleted();
        }

        /**
         * 同步会话
         */
        @JavascriptInterface
        public void syncMdt(String data) {
            if(getMDTJSBridgeObserver() != null)
                getMDTJSBridgeObserver().syncMdt(data);
        }

        /**
         * 取消，隐藏会话窗口
         */
        @JavascriptInterface
        public void back() {
            // Visibility may only change on the UI thread, so the change is posted instead of done
            // here.
            post(new Runnable() {
                @Override
                public void run() {
                    // 在这里更新 UI
                    MDTWebView.this.setVisibility(INVISIBLE);
                }
            });
        }
    }

    public void sendAsrResult(String data){
        post(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns the text into a quoted and escaped JavaScript string. For
                // example, a"b becomes "a\"b", so quotes in the data cannot end the argument
                // early.
                evaluateJavascript("javascript:GLOBAL.phone.aSRResult("+ JSONObject.quote(data)+");", null);
            }
        });
    }
    public void sendInitMdt(String buid,String data){
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("javascript:GLOBAL.phone.initMdt("+JSONObject.quote(buid)+", "+JSONObject.quote(data)+");", null);
            }
        });
    }
    public void sendAsrStatus(boolean status){
        post(new Runnable() {
            @Override
            public void run() {
                // The boolean is written as a bare JavaScript literal, so it needs no quoting.
                evaluateJavascript("javascript:GLOBAL.phone.aSRStatus("+(status?"true":"false")+");", null);
            }
        });
    }
    public void sendSyncMdt(String data){
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("javascript:GLOBAL.phone.syncMdt("+ JSONObject.quote(data)+");", null);
            }
        });
    }
    /**
     * The page sends its answer back through JsInterface.aSRRequestParam, which then reaches
     * onAsrRequestParam on the observer.
     */
    public void getASRRequestParam() {
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("javascript:GLOBAL.phone.getASRRequestParam();", null);
            }
        });
    }

    public JsBridgeObserver getMDTJSBridgeObserver() {
        return jsBridgeObserver;
    }

    /**
     * Passing null turns off forwarding of page calls to native code.
     */
    public void setMDTJSBridgeObserver(JsBridgeObserver jsBridgeObserver) {
        this.jsBridgeObserver = jsBridgeObserver;
    }
}
