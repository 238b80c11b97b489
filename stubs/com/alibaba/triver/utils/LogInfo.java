package com.alibaba.triver.utils;

/**
 * Stand-in for the container SDK's cached log entry: the fields common to flow and error logs.
 */
public class LogInfo {
    public String appId;
    public String ext;
    public long timeStamp;
}
