// Stand-in for the mPaaS scan SDK's ScanRequest (com.alipay.android.phone.scancode.export, not
// served): the options of one scan, read by the stand-in MPScan.
package com.alipay.android.phone.scancode.export;

public class ScanRequest {
    public enum ScanType { QRCODE, BARCODE }

    public enum RecognizeType { BAR_CODE, QR_CODE, DM_CODE, PDF417_Code }

    boolean translucentStatusBar;
    ScanType scanType = ScanType.QRCODE;
    boolean notSupportAlbum;
    RecognizeType[] recognizeTypes = RecognizeType.values();

    public ScanRequest setTranslucentStatusBar(boolean translucent) {
        translucentStatusBar = translucent;
        return this;
    }

    public ScanRequest setScanType(ScanType type) {
        scanType = type;
        return this;
    }

    public ScanRequest setNotSupportAlbum(boolean notSupport) {
        notSupportAlbum = notSupport;
        return this;
    }

    public ScanRequest setRecognizeType(RecognizeType... types) {
        recognizeTypes = types;
        return this;
    }

    @Override
    public String toString() {
        return "ScanRequest{scanType=" + scanType + ", notSupportAlbum=" + notSupportAlbum
                + ", recognizeTypes=" + java.util.Arrays.toString(recognizeTypes) + "}";
    }
}
