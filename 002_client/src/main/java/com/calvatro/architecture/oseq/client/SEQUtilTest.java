/*
 * Command-line check that prints several IDs and sequence numbers from SEQUtil, then the total
 * time taken.
 */
package com.calvatro.architecture.oseq.client;

import com.calvatro.soa.common.util.ZkUtil;

public class SEQUtilTest {

    static {
        // Sets the config location as soon as the class loads; main replaces it before any
        // ZooKeeper call.
        System.getProperties().setProperty("global.config.path", "/Users/user/env");
    }

    public static long getUUID() throws Exception {
        return SEQUtil.getUUID();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("global.config.path", "C:\\data\\env");
        // Obtains the root ZooKeeper client before the first ID is requested.
        ZkUtil.getRootZkClient();

        // The elapsed time covers the nine calls below.
        long s1 = System.currentTimeMillis();
        for (int i = 0; i < 2; ++i) {
            System.out.println(getUUID());
        }
        System.out.println(getUUID());
        System.out.println(getUUID());
        System.out.println(getUUID());
        System.out.println(SEQUtil.getSEQ10());
        System.out.println(SEQUtil.getSEQ10());
        System.out.println(SEQUtil.getSEQ9());
        System.out.println(SEQUtil.getSEQ9());

        long e = System.currentTimeMillis();
        System.out.println("time:" + (e - s1) + "ms");
    }

}
