/*
 * Forwards the content type and length unchanged from the wrapped body, and only intercepts
 * writing. writeTo puts a counting ForwardingSink between the wrapped body and the real sink, and
 * buffers it with Okio. The listener is then called from inside each write, on whatever thread
 * OkHttp uses to send the body.
 */
package com.brasalio.vis_mobile.util;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import java.io.IOException;

/**
 * Wraps a body and reports each write: the bytes of that write, the bytes written so far, the
 * total length, and whether all of it has been written.
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody delegate;
    private final UploadHelper.ProgressRequestListener listener;

    public ProgressRequestBody(RequestBody delegate, UploadHelper.ProgressRequestListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing, so every report carries the same total; if the length is
        // unknown (-1), the last argument never becomes true.
        final long contentLength = contentLength();
        BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // The bytes are passed on before they are counted, so a write that throws is never
                // reported.
                super.write(source, byteCount);
                written += byteCount;
                listener.onRequestProgress(byteCount, written, contentLength, written == contentLength);
            }
        });
        delegate.writeTo(progressSink);
        // Okio.buffer holds back the last bytes until flushed. Without this flush they would not
        // reach the real sink, and the final report would not fire.
        progressSink.flush();
    }
}
