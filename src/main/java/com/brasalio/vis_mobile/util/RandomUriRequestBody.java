/*
 * Streams one byte range of a content URI as an OkHttp request body for chunked upload.
 * setStartSize and setRealChunkSize must both be called before the body is written, since both
 * default to -1. contentLength reports the chunk size, so the header matches the bytes sent.
 * writeTo seeks the file descriptor to startSize and copies at most realChunkSize bytes in 128 KiB
 * reads, stopping early at end of file.
 */
package com.brasalio.vis_mobile.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 分块读取
 */
public class RandomUriRequestBody extends RequestBody {
    private final ContentResolver contentResolver;
    private final Uri uri;
    private final String contentType;
    private long startSize = -1;
    private long realChunkSize = -1;

    public RandomUriRequestBody(ContentResolver contentResolver, Uri uri, String contentType) {
        this.contentResolver = contentResolver;
        this.uri = uri;
        this.contentType = contentType;
    }

    @Override
    public long contentLength() {
        return this.realChunkSize;
    }

    public void setStartSize(long startSize) {
        this.startSize = startSize;
    }

    public void setRealChunkSize(long realChunkSize) {
        this.realChunkSize = realChunkSize;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r");
        if (pfd == null) {
            return; // 无法打开文件描述符
        }

        FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
        // With startSize 5 242 880 and realChunkSize 1 048 576, this sends bytes 5 242 880 through
        // 6 291 455 in eight 128 KiB reads.
        fileInputStream.getChannel().position(this.startSize);


        byte[] buffer = new byte[128 * 1024];
        int bytesRead;
        long bytesToRead = this.realChunkSize;

        // 循环直到读取完所有字节或者文件末尾
        while (bytesToRead > 0) {
            bytesRead = fileInputStream.read(buffer, 0, (int) Math.min(buffer.length, bytesToRead));
            if (bytesRead == -1) {
                break; // 到达文件末尾
            }
            sink.write(buffer, 0, bytesRead);
            bytesToRead -= bytesRead; // 更新剩余要读取的字节数
        }

        fileInputStream.close();
        pfd.close();
    }
}
