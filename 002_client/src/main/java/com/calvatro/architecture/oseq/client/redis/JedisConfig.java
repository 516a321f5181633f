/*
 * Lazily builds one process-wide Redis client from loaded properties: a pooled single-node client
 * when the host setting holds one "host:port" entry, or a cluster client when entries are
 * comma-separated. getConn wraps either a Jedis borrowed from the pool or the shared cluster
 * client in a JedisConn. That JedisConn prefixes every key with the namespace and sends each
 * command to whichever client is active. JedisConn also offers a lock built on setnx and getSet
 * whose value is an expiry time in milliseconds. Callers must close each JedisConn so that a
 * borrowed Jedis goes back to its pool.
 */
package com.calvatro.architecture.oseq.client.redis;

import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import java.io.Closeable;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;

public class JedisConfig {

    /**
     * True when the host setting has no comma; every JedisConn method checks it to choose a
     * client, and only the matching one of jedisPool or jedisCluster is ever set.
     */
    private boolean singleton;
    private JedisPool jedisPool;
    private JedisCluster jedisCluster;
    private String namespace;

    /**
     * Volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile JedisConfig redisConfig;

    private JedisConfig() {
        Properties redisProp = OccPropertiesLoaderUtils.getProperties("oseq", "oseq/config/redis.properties");
        namespace = redisProp.getProperty("oseq.redis.namespace");
        // A blank configured namespace falls back to the loader's own namespace.
        if (StringUtils.isBlank(namespace))
            namespace = OccPropertiesLoaderUtils.getNamespace();
        String hostConf = redisProp.getProperty("oseq.redis.host");
        // A null host means the properties were not loaded, and the literal placeholder means the
        // variable was never substituted; either way the constructor throws and getInstance stores
        // nothing.
        if (hostConf ==  null) {
            throw new RuntimeException("the occ configuration [\"oseq\", \"oseq/config/redis.properties\"] load failed,\r\n" +
                    "please check the file is in \"[COMM_NS] + " + OccPropertiesLoaderUtils.getEnv() + "\"" );
        } else if ("${oseq.redis.host}".equals(hostConf)) {
            throw new RuntimeException("please check occ var \"oseq.redis.host\"");
        }

        // For example "hostA:6379" selects the pool, while "hostA:7000,hostB:7001" selects the
        // cluster.
        singleton = !hostConf.contains(",");
        if (singleton) {
            initJedisPool(redisProp);
        } else {
            initJedisCluster(redisProp);
        }
    }

    private void initJedisPool(Properties redisProp) {
        // Expects exactly "host:port"; a missing port throws ArrayIndexOutOfBoundsException and a
        // non-numeric one throws NumberFormatException. The timeout passed is 0.
        final String[] hostConf = redisProp.getProperty("oseq.redis.host").split(":");
        jedisPool = new JedisPool(new JedisPoolConfig(), hostConf[0], Integer.valueOf(hostConf[1]), 0, redisProp.getProperty("oseq.redis.password"));
    }

    private void initJedisCluster(Properties redisProp) {
        // Each entry is split like the single-host case; duplicate entries collapse in the
        // HashSet.
        final String[] hostConfList = redisProp.getProperty("oseq.redis.host").split(",");
        Set<HostAndPort> nodes = new HashSet<>();
        for (String hc : hostConfList) {
            String[] hostConf = hc.split(":");
            nodes.add(new HostAndPort(hostConf[0], Integer.valueOf(hostConf[1])));
        }

        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        // Idle pooled cluster connections become eligible for eviction after 60 seconds.
        poolConfig.setMinEvictableIdleTimeMillis(60000);
        // Passes connection timeout 0, socket timeout 0 and at most 4 attempts per command.
        jedisCluster = new JedisCluster(nodes, 0, 0,
                4, redisProp.getProperty("oseq.redis.password"), poolConfig);
    }

    public static JedisConfig getInstance() {
        if (redisConfig == null) {
            synchronized(JedisConfig.class) {
                if (redisConfig == null) {
                    redisConfig = new JedisConfig();
                }
            }
        }
        return redisConfig;
    }

    public JedisConn getConn() {
        // Pool mode borrows a new Jedis on each call; cluster mode hands every conn the same
        // shared client, and the cluster branches use the outer field rather than invoke.
        return new JedisConn(singleton ? jedisPool.getResource() : jedisCluster, namespace);
    }

    public class JedisConn implements Closeable {

        /**
         * Set by tryLock on success and read by unLock to decide whether to delete the lock key.
         */
        private boolean lock;
        private Object invoke;
        private String namespace;

        public JedisConn(Object invoke, String namespace) {
            this.invoke = invoke;
            this.namespace = namespace;
        }

        /**
         * Like every command below, the key is first prefixed by getKey, then sent to the client
         * that singleton selects.
         */
        public Long setnx(String key, String value) {
            key = getKey(key);
            return singleton ? ((Jedis)invoke).setnx(key, value) : jedisCluster.setnx(key, value);
        }

        public String get(String key) {
            key = getKey(key);
            return singleton ? ((Jedis)invoke).get(key) : jedisCluster.get(key);
        }

        public String set(String key, String value) {
            key = getKey(key);
            return singleton ? ((Jedis)invoke).set(key, value) : jedisCluster.set(key, value);
        }

        public String getSet(String key, String value) {
            key = getKey(key);
            return singleton ? ((Jedis)invoke).getSet(key, value) : jedisCluster.getSet(key, value);
        }

        public void del(String key) {
            key = getKey(key);
            if (singleton)
                ((Jedis)invoke).del(key);
            else
                jedisCluster.del(key);
        }

        public Long incr(String key) {
            key = getKey(key);
            return singleton ? ((Jedis)invoke).incr(key) : jedisCluster.incr(key);
        }

        public Long incrBy(String key, long increment) {
            key = getKey(key);
            return singleton ? ((Jedis)invoke).incrBy(key, increment) : jedisCluster.incrBy(key, increment);
        }

        /**
         * Spins without sleeping for up to acquireTimeout ms, storing the absolute expiry
         * now+timeout as the lock value; the key goes through getLockName and then the namespace
         * prefix.
         */
        public synchronized boolean tryLock(String seqName, long acquireTimeout, long timeout) {
            try {
                final String lockName = getLockName(seqName);
                final long lockTimeOut = System.currentTimeMillis() + acquireTimeout;
                final long lockExpire = System.currentTimeMillis() + timeout;

                while (System.currentTimeMillis() < lockTimeOut) {
                    // setnx returns 1 only when the key was absent, so this caller created the
                    // lock.
                    if (this.setnx(lockName, String.valueOf(lockExpire)) == 1) {
                        lock = true;
                        break;
                    } else {
                        String currentValue = get(lockName);
                        // A stored expiry in the past counts as abandoned: if stored is 1000 and
                        // now is 1500, callers A and B both read "1000"; A's getSet returns "1000"
                        // and wins, while B's returns A's new expiry, so B fails the match and
                        // keeps looping.
                        if (currentValue != null && Long.parseLong(currentValue) < System.currentTimeMillis()) {
                            String oldValue = this.getSet(lockName, String.valueOf(lockExpire));
                            if (oldValue != null && oldValue.equals(currentValue)) {
                                lock = true;
                                break;
                            }
                        }
                    }
                }
            } catch (JedisException e) {
                // A Redis error during acquisition reports the lock as not held.
                lock = false;
            }
            return lock;
        }

        /**
         * The finally block closes the connection even if the delete throws, so unLock also ends
         * this JedisConn.
         */
        public synchronized void unLock(String seqName) {
            try {
                if (lock)
                    del(getLockName(seqName));
            } finally {
                this.close();
            }
        }

        @Override
        public void close() {
            // Only a pooled Jedis is closed; the cluster client is shared by all conns.
            if (singleton)
                ((Jedis)invoke).close();
        }

        public String getLockName(String seqName) {
            // For example "ORDER" becomes "ORDER_LOCK", then "dev_ORDER_LOCK" after getKey with
            // namespace "dev".
            return seqName + "_LOCK";
        }

        public String getKey(String key) {
            // Namespace "dev" and key "A" give "dev_A"; a namespace equal to "forbidden" in any
            // letter case leaves keys unprefixed.
            return "forbidden".equalsIgnoreCase(namespace) ? key : namespace + "_" + key;
        }

    }

}
