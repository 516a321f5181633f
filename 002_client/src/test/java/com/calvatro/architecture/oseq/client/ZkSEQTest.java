/*
 * Runs ZooKeeper in-process on a free loopback port and points cluster1.serverList at it, so the
 * sequence clients reach it through ZkUtil. Methods run in name order: the a_ and b_ tests need
 * the server, and c_ shuts it down. The asserts pin the id layouts: a day number counted from
 * 1001, followed by six digits for SEQ10 or five for SEQ9.
 */
package com.calvatro.architecture.oseq.client;

import static org.junit.Assert.assertEquals;

import com.calvatro.soa.common.util.ZkUtil;
import com.calvatro.zk.client.ZkClient;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// the last test stops the ZooKeeper server
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZkSEQTest {

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static ServerCnxnFactory factory;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        // Port 0 lets the system pick a free port, read back with getLocalPort; 10 is the most
        // client connections the server accepts.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        // Two fresh temporary folders hold the snapshots and the transaction log, with a tick of
        // 2000 ms.
        factory.startup(new ZooKeeperServer(folder.newFolder(), folder.newFolder(), 2000));
        System.setProperty("cluster1.serverList", "127.0.0.1:" + factory.getLocalPort());
    }

    @Test
    public void a_idsCarryTheDayNumberAndRise() throws Exception {
        // day numbers count from 2016-08-01 in UTC+8; the 16-digit ids change day at 4 o'clock
        LocalDateTime now = LocalDateTime.now(ZoneOffset.ofHours(8));
        // At 03:00 UTC+8 on 2016-08-02 the uuid day is still 1, since 2016-08-01 counts as day 1
        // and the clock is moved back four hours, while the seq day is already 1002.
        long uuidDay = ChronoUnit.DAYS.between(LocalDate.of(2016, 8, 1), now.minusHours(4).toLocalDate()) + 1;
        long seqDay = ChronoUnit.DAYS.between(LocalDate.of(2016, 8, 1), now.toLocalDate()) + 1001;

        long uuid = SEQUtil.getUUID();
        assertEquals(16, String.valueOf(uuid).length());
        // Dividing by 10^8 drops the last eight digits, and % 10000 keeps the four before them,
        // which hold the day number.
        assertEquals(uuidDay, uuid / 100000000L % 10000);
        assertEquals(uuid + 1, SEQUtil.getUUID());

        long seq10 = SEQUtil.getSEQ10();
        assertEquals(seqDay, seq10 / 1000000);
        assertEquals(seq10 + 1, SEQUtil.getSEQ10());
        long seq9 = SEQUtil.getSEQ9();
        assertEquals(seqDay, seq9 / 100000);
        assertEquals(seq9 + 1, SEQUtil.getSEQ9());
    }

    @Test
    public void b_aNewPageIsTakenAfterAThousandValues() throws Exception {
        // A date node never used before starts at 0, and values come in pages of 1000: this
        // client's first page covers 0 to 999. The child created next stands for page 1 (1000 to
        // 1999), taken by someone else. After 999 this client therefore moves to page 2, whose
        // first value is 2000.
        assertEquals(0, ClientSEQ2.getDateSEQ6("page", "2026-01-01"));
        // another client takes the next page meanwhile
        ZkUtil.getRootZkClient().createPersistentSequential("/oseq2/sequence/page/2026-01-01/", "0");
        for (int i = 1; i < 1000; i++) {
            assertEquals(i, ClientSEQ2.getDateSEQ6("page", "2026-01-01"));
        }
        assertEquals(2000, ClientSEQ2.getDateSEQ6("page", "2026-01-01"));
    }

    @Test
    public void b_seq9FallsBackOnceItsFiveDigitsAreUsedUp() throws Exception {
        // other clients took the pages 0 to 99 of today, so the next value has six digits
        String dateNode = "/oseq2/sequence/nine/" + ClientSEQ2.getDate();
        ZkClient zkClient = ZkUtil.getRootZkClient();
        zkClient.createPersistent("/oseq2/sequence/nine");
        zkClient.createPersistent(dateNode);
        // A hundred children use up the pages 0 to 99, that is the values 0 to 99999 that fit in
        // five digits.
        for (int i = 0; i < 100; i++) {
            zkClient.createPersistentSequential(dateNode + "/", "0");
        }
        // Dividing a nine-digit value by 10^8 leaves its first digit. A four-digit day number from
        // 1001 to 1999 puts 1 there, so 8 shows the fallback value.
        assertEquals(8, ClientSEQ2.getSEQ9("nine") / 100000000);
    }

    @Test
    public void c_withoutZooKeeperSEQ10FallsBackToTheTimeOfDay() throws Exception {
        // getInstance runs while the server is still up; only the getSEQ10 call below meets a
        // stopped server.
        ClientSEQ2.getInstance();
        factory.shutdown();
        long seq10 = ClientSEQ2.getSEQ10("fresh");
        // Dividing a ten-digit value by 10^8 leaves its first two digits. A day number of 1001 or
        // more gives at least 10 there, so 88 marks the time-of-day fallback.
        assertEquals(88, seq10 / 100000000);
    }
}
