// Stand-in for the host app's scan page screen (com.weiyi.vismed.WebViewActivity: the host hands it
// in, the plug-in's startScan opens it by name). It shows the page at the "src" extra and relays
// messages both ways: each com.weiyi.vismed.webview.scan broadcast (the plug-in's evalScan) has its
// "message" run in the page as JavaScript, and the page's visScan.postMessage(text) goes back to
// the plug-in as a com.weiyi.vismed.visplugin.scan broadcast with "message".
package com.weiyi.vismed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

public class WebViewActivity extends Activity {
    private WebView webView;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message != null) {
                webView.evaluateJavascript(message, null);
            }
        }
    };

    public class Bridge {
        @JavascriptInterface
        public void postMessage(String message) {
            sendBroadcast(new Intent("com.weiyi.vismed.visplugin.scan").setPackage(getPackageName()).putExtra("message", message));
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "visScan");
        setContentView(webView);
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("com.weiyi.vismed.webview.scan"), ContextCompat.RECEIVER_NOT_EXPORTED);
        webView.loadUrl(getIntent().getStringExtra("src"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        webView.destroy();
        super.onDestroy();
    }
}
