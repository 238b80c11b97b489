package com.alibaba.triver.utils;

/**
 * Stand-in for the container SDK's error log entry.
 */
public class ErrorLogInfo extends LogInfo {
    public String subType;
    public String errorCode;
    public String errorMsg;
}
