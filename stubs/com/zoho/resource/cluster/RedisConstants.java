// Stand-in for the resource framework's Redis constants: the configuration keys of the cache switches.
package com.zoho.resource.cluster;

public class RedisConstants {

    public enum RedisConstant {
        IAM3_CLUSTER_STATUS("iam3.cluster.status"),
        IAM3_REDIS_STATUS("iam3.redis.status"),
        IAM3_TARANTOOL_STATUS("iam3.tarantool.status");

        private final String name;

        RedisConstant(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
