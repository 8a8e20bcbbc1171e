/*
 * Streams a whole content URI as an OkHttp request body. contentLength queries the provider's SIZE
 * column on every call and returns -1 when no row is found, which OkHttp treats as an unknown
 * length. writeTo copies the stream to the sink in 100 KiB reads until end of stream.
 */
package com.brasalio.vis_mobile.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

import java.io.IOException;
import java.io.InputStream;

public class UriRequestBody extends RequestBody {
    private final ContentResolver contentResolver;
    private final Uri uri;
    private final String contentType;

    public UriRequestBody(ContentResolver contentResolver, Uri uri, String contentType) {
        this.contentResolver = contentResolver;
        this.uri = uri;
        this.contentType = contentType;
    }

    @Override
    public long contentLength() {
        long fileSize = -1;
        try (Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.MediaColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Throws IllegalArgumentException if the provider leaves out SIZE; a null cursor
                // or empty result leaves the value at -1.
                int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                fileSize = cursor.getLong(sizeIndex);
            }
        }
        return fileSize;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }



    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        InputStream inputStream = contentResolver.openInputStream(uri);
        if (inputStream == null) {
            return;
        }

        byte[] buffer = new byte[100 * 1024];
        int bytesRead;

        // 循环读取直到文件末尾
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            // 将读取到的数据写入到BufferedSink中
            sink.write(buffer, 0, bytesRead);
        }

        inputStream.close();
    }
}
