/*
 * Plain holder for a file's local path, its name and its size.
 */
package com.brasalio.vis_mobile.model;

public class CaseReportModel {
    public String path;//本地路径
    public String name;
    public long size;
}
