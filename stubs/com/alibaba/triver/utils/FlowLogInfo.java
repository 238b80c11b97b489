package com.alibaba.triver.utils;

/**
 * Stand-in for the container SDK's flow log entry.
 */
public class FlowLogInfo extends LogInfo {
    public String eventId;
    public String info;
}
