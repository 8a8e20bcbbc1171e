/*
 * Generic response envelope holding a success flag, a numeric code, a message and a typed data
 * payload.
 */
package com.brasalio.vis_mobile.model;

public class ApiResponse<T> {
    public boolean success;
    public int code;
    public String message;
    public T data;
}
