// Stand-in for the mPaaS scan SDK's MPScan (com.alipay.android.phone.scancode.export.adapter, not
// served): a scanner with no camera. It reads the code held in front of it, the static
// codeInView that the example or a test sets, and answers on the main thread as the scan screen
// would when it closes: onScanResult(true, Intent with the text as data), or onScanResult(false,
// null) when nothing is in view.
package com.alipay.android.phone.scancode.export.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.android.phone.scancode.export.ScanCallback;
import com.alipay.android.phone.scancode.export.ScanRequest;

public class MPScan {
    /** The text of the code in front of the scanner; null when nothing is there. */
    public static volatile String codeInView;

    public static void startMPaasScanActivity(Activity activity, ScanRequest request, final ScanCallback callback) {
        final String text = codeInView;
        Log.d("MPScan", "scan " + request + " -> " + text);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (text == null) {
                    callback.onScanResult(false, null);
                } else {
                    callback.onScanResult(true, new Intent().setData(Uri.parse(text)));
                }
            }
        });
    }
}
