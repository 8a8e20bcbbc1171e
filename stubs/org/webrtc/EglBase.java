/*
 * Stand-in for WebRTC's org.webrtc.EglBase. There is no EGL here: create() hands out a base whose
 * context is a process-unique handle that renderers and the factory share.
 */
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;

public interface EglBase {

    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        // A counter, not an EGL context; release() frees nothing.
        final long handle = EglHandles.NEXT.incrementAndGet();
        final Context context = () -> handle;
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}

final class EglHandles {
    static final AtomicLong NEXT = new AtomicLong();

    private EglHandles() {
    }
}
