// Stand-in for the UVCCamera library's IFrameCallback (com.serenegiant.usb, not served): receives
// each preview frame; the buffer is reused between calls.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
