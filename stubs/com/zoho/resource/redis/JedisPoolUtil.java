// Stand-in for the resource framework's Redis pools: each pool is a list of redis-server nodes, each
// reached through a Jedis pool. A pool with no cluster given uses the node at the system
// properties redis.host / redis.port (default localhost:6379).
//
// initCluster reads the cluster JSON of the store's CacheCluster: its node list is the array under a
// key named clusternode (any case, underscores ignored), each element {"host" (or "ip"), "port"};
// without nodes the pool uses the default node.
package com.zoho.resource.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zoho.resource.cluster.RedisNode;

public class JedisPoolUtil {

    private static final Logger LOGGER = Logger.getLogger(JedisPoolUtil.class.getName());

    public enum Pools {
        EPHEMERAL_POOL("ephemeral");

        private final String poolName;

        Pools(String poolName) {
            this.poolName = poolName;
        }

        public String getPoolName() {
            return poolName;
        }
    }

    private static final Map<String, RedisNode> NODES = new ConcurrentHashMap<>();
    private static final Map<String, List<RedisNode>> CLUSTERS = new ConcurrentHashMap<>();
    private static volatile boolean instrument;

    private static RedisNode node(String host, int port) {
        return NODES.computeIfAbsent(host + ":" + port, k -> new RedisNode(host, port));
    }

    private static RedisNode defaultNode() {
        return node(System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379));
    }

    public static Object getCorrectNode(Pools pool, String key) {
        List<RedisNode> nodes = CLUSTERS.computeIfAbsent(pool.getPoolName(), p -> List.of(defaultNode()));
        RedisNode node = nodes.get(Math.floorMod(key.hashCode(), nodes.size()));
        if (instrument) {
            LOGGER.log(Level.INFO, "Redis pool {0}: key {1} on {2}", new Object[] { pool.getPoolName(), key, node });
        }
        return node;
    }

    public static void initCluster(String poolName, String clusterJson) throws Exception {
        JSONObject cluster = new JSONObject(clusterJson);
        List<RedisNode> nodes = new ArrayList<>();
        for (String name : cluster.keySet()) {
            if (name.replace("_", "").equalsIgnoreCase("clusternode") && cluster.get(name) instanceof JSONArray array) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject n = array.getJSONObject(i);
                    nodes.add(node(n.optString("host", n.optString("ip", "localhost")), n.optInt("port", 6379)));
                }
            }
        }
        if (nodes.isEmpty()) {
            nodes.add(defaultNode());
        }
        CLUSTERS.put(poolName, List.copyOf(nodes));
        LOGGER.log(Level.INFO, "Redis pool {0} on {1}", new Object[] { poolName, nodes });
    }

    public static void setInstrument(boolean on) {
        instrument = on;
    }
}
