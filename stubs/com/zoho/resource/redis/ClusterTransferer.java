// Stand-in for the resource framework's Redis cluster cache transferer: tells whether the cluster
// cache has been switched on.
package com.zoho.resource.redis;

import com.zoho.resource.cluster.AbstractClusterTransferer;

public class ClusterTransferer extends AbstractClusterTransferer {

    public static boolean isEnabled() {
        return status;
    }
}
