package com.alibaba.triver.kit.api.proxy;

import java.util.Map;

/**
 * Stand-in for the container SDK's config proxy, implemented by the host app and registered with
 * RVProxy: the configs of one group, or null when the group is missing.
 */
public interface IConfigProxy {
    Map<String, String> getConfigsByGroup(String group);
}
