package com.alibaba.triver_base_tools;

import java.util.Map;

/**
 * One SDK (bc) log entry, bound from a JSON object such as
 * {"stage":"UT_SDK_INIT","eventId":"UT_SDK_INIT","status":"error","logs":{"errorCode":"-1"}}.
 */
public class BaseLogInfo {
    private String stage;
    private String eventId;
    private String status;
    private Map<String, String> logs;

    public String getStage() {
        return stage;
    }

    public String getEventId() {
        return eventId;
    }

    public String getStatus() {
        return status;
    }

    public Map<String, String> getLogs() {
        return logs;
    }
}
