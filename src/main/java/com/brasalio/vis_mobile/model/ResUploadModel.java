/*
 * Tracks one file in a multi-threaded chunked upload: display fields, upload addresses, state and
 * per-chunk completion. initChunkStates must run before markChunkSuccess counts anything, because
 * it allocates one atomic slot per chunk, all zero. markChunkSuccess flips a slot from 0 to 1 and
 * bumps the shared counter, so getSuccessChunkCount gives progress that is consistent across
 * threads. resetChunkStates drops the array, and marks are ignored until the next initialisation.
 */
package com.brasalio.vis_mobile.model;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * 多线程分块上传
 */

public class ResUploadModel {
    public enum UploadState {
        pending,  // 初始化
        uploading,  // 上传中
        pause,        // 暂停
        success,     // 上传成功
        fail        // 上传失败
    }
    public UploadState state;
    public String name;
    public long size;
    public String formatSize;
    public String cover;
    public Bitmap bitmap;
    public int totalChunks;      // 总分片数
    public AtomicIntegerArray chunkStates;  // 原子数组
    private AtomicInteger successChunkCount = new AtomicInteger(0); // 原子计数器
    public int progress;
    public Uri uri;

    public String token; //上传地址
    public String url; //实际上传地址
    public String initUrl; //分块上传初始化地址
    public String fileId; //文件ID
    public String uploadTaskId;

    public ResUploadModel() {
        state = UploadState.pending;
    }

    // 初始化时设置总分片数
    public void initChunkStates(int totalChunks) {
        this.totalChunks = totalChunks;
        // A slot value of 0 means the chunk is not yet counted; 1 means it has been counted.
        this.chunkStates = new AtomicIntegerArray(totalChunks);
        this.successChunkCount.set(0);
    }

    /**
     * Example: with 4 chunks, marking chunk 2 twice returns 1 both times. An index outside
     * 0..totalChunks-1 makes the array throw IndexOutOfBoundsException.
     */
    public int markChunkSuccess(int chunkIndex) {
        if (chunkStates == null) return successChunkCount.get();

        // 1. 并发控制：利用 CAS 确保同一个分片在高并发回调下只被计数一次
        if (chunkStates.compareAndSet(chunkIndex, 0, 1)) {
            // 2. 返回原子增加后的最新总数
            return successChunkCount.incrementAndGet();
        }

        // 如果分片已经被其他线程标记过，返回当前最新的计数
        return successChunkCount.get();
    }

    public int getSuccessChunkCount() {
        return successChunkCount.get();
    }


    public void resetChunkStates() {
        this.successChunkCount.set(0);
        this.chunkStates = null;
    }

}
