// Stand-in for the resource framework's base of the Redis cluster cache transferer: holds whether
// the cluster cache is on and which resources and resource spaces stay out of it.
package com.zoho.resource.cluster;

import java.util.ArrayList;
import java.util.List;

public class AbstractClusterTransferer {

    protected static volatile boolean status;
    protected static volatile List<String> excludedResources = new ArrayList<>();
    protected static volatile List<String> excludedResourceSpaces = new ArrayList<>();

    public static void setExcludedResources(List<String> resources) {
        excludedResources = resources == null ? new ArrayList<>() : new ArrayList<>(resources);
    }

    public static void setExcludedResourceSpaces(ArrayList<String> spaces) {
        excludedResourceSpaces = spaces == null ? new ArrayList<>() : new ArrayList<>(spaces);
    }

    public static void setStatus(boolean enabled) {
        status = enabled;
    }
}
