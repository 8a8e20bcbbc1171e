// Stand-in for the mPaaS scan SDK's ScanCallback (com.alipay.android.phone.scancode.export, not
// served): the scan's answer; status false when nothing was scanned, else the text as the Intent's
// data.
package com.alipay.android.phone.scancode.export;

import android.content.Intent;

public interface ScanCallback {
    void onScanResult(boolean status, Intent intent);
}
