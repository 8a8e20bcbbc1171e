/*
 * Summary of one upload task, with its creator, creation time, overall status, percentage progress
 * and chunk size, plus one FileItem per file.
 */
package com.brasalio.vis_mobile.model;

import java.util.List;

public class FileData {
    public String createTime;  // 上传时间
    public long createId;       // 上传人ID
    public String status;        // 整体状态：未上传、部分上传中、上传成功、上传失败
    public int overallProgress;  // 整体进度（百分比）
    public String uploadTaskId;  // 上传任务ID
    public long chunkSize;       // 块大小（字节）
    public List<FileItem> files;
}
