package com.brasalio.vis_mobile.model;

/**
 * One file within an upload task, tracked both by bytes and by chunk counts.
 */
public class FileItem {
    public String fileId;  // 文件ID
    public String fileName;  // 文件名
    public long fileSize;      // 文件大小
    public long uploadedBytes;   // 已上传字节数
    public String status;    // 上传状态：UPLOADING/PAUSED/COMPLETED/ERROR/INIT/CANCELLED
    public String uploadTaskId;  // 上传任务ID
    public int totalChunks;      // 总分片数
    public int uploadedChunks;   // 已上传分片数
}
