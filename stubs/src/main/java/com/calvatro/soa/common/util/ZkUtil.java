package com.calvatro.soa.common.util;

import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.zk.client.ZkClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the maker's ZkUtil (served by no registry): a ZooKeeper client for the server list
 * under a property, one client kept per server list.
 */
public class ZkUtil {

    private static final int SESSION_TIMEOUT = 30000;
    private static final int CONNECT_TIMEOUT = 5000;
    private static final Map<String, ZkClient> zkClients = new HashMap<String, ZkClient>();

    public static ZkClient getRootZkClient() throws SoaException {
        return getZkClientInstance("cluster1.serverList");
    }

    public static synchronized ZkClient getZkClientInstance(String key) throws SoaException {
        String serverList = ProperitesContainer.provider().getProperty(key);
        if (serverList == null || serverList.trim().isEmpty()) {
            throw new SoaException("no zookeeper server list under property " + key, null);
        }
        ZkClient zkClient = zkClients.get(serverList);
        if (zkClient == null) {
            CountDownLatch connected = new CountDownLatch(1);
            try {
                ZooKeeper zooKeeper = new ZooKeeper(serverList, SESSION_TIMEOUT, event -> {
                    if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                        connected.countDown();
                    }
                });
                if (!connected.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    zooKeeper.close();
                    throw new SoaException("no connection to zookeeper " + serverList, null);
                }
                zkClient = new ZkClient(zooKeeper);
            } catch (IOException | InterruptedException e) {
                throw new SoaException("no connection to zookeeper " + serverList, e);
            }
            zkClients.put(serverList, zkClient);
        }
        return zkClient;
    }
}
