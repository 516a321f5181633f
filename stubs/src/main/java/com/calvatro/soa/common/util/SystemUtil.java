package com.calvatro.soa.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the maker's SystemUtil (served by no registry).
 */
public class SystemUtil {

    public static String getLocalhostIp() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }
}
