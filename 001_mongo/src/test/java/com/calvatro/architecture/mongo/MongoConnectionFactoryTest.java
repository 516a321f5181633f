/*
 * Checks MongoConnectionFactory.getDao. A dao comes back for one host and port, and also for a
 * list of host-to-port maps. A host under the reserved .invalid domain, which never resolves,
 * gives null rather than an exception.
 */
package com.calvatro.architecture.mongo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MongoConnectionFactoryTest {

    @Test
    public void getDaoBindsAHostOrAHostListAndGivesNullForAnUnknownHost() {
        assertNotNull(MongoConnectionFactory.getDao("127.0.0.1", 27017, "test"));
        List<Map<String, Integer>> hosts = Arrays.asList(Collections.singletonMap("localhost", 27017), Collections.singletonMap("127.0.0.1", 27018));
        assertNotNull(MongoConnectionFactory.getDao(hosts, "test"));
        assertNull(MongoConnectionFactory.getDao("nohost.invalid", 27017, "test"));
    }
}
