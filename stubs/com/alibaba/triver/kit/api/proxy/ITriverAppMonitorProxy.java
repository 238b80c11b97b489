package com.alibaba.triver.kit.api.proxy;

/**
 * Stand-in for the container SDK's monitor proxy, implemented by the host app and registered with
 * RVProxy: counts an event under a module and a monitor point.
 */
public interface ITriverAppMonitorProxy {
    void trackCounter(String module, String monitorPoint, int value, String arg);
}
