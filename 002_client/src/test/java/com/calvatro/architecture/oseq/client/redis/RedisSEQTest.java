/*
 * Runs an in-memory Redis mock on a free loopback port and sets oseq.redis.host to it before
 * RedisSEQ, JedisConfig and RedisSEQTimer are first used. Methods run in name order, so
 * withoutRedisTheTimerKeepsRunning, which stops the server, comes last. A counter key is the
 * sequence name, an underscore and the day as yyMMdd. Each id is that day followed by the counter
 * padded to ten digits.
 */
package com.calvatro.architecture.oseq.client.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.fppt.jedismock.RedisServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the last test stops the Redis server
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RedisSEQTest {

    private static RedisServer server;

    @BeforeClass
    public static void startRedis() throws Exception {
        // Port 0 takes a free port, which getBindPort reads back.
        server = RedisServer.newRedisServer(0, InetAddress.getLoopbackAddress()).start();
        System.setProperty("oseq.redis.host", "127.0.0.1:" + server.getBindPort());
    }

    @Test
    public void idsAreTheDayAndARisingCounter() {
        long first = RedisSEQ.UUID("order");
        assertEquals(new SimpleDateFormat("yyMMdd").format(new Date()) + "0000000001", String.valueOf(first));
        assertEquals(first + 1, RedisSEQ.UUID("order").longValue());
        // A batch of three gives the next three consecutive values after the last single one.
        assertArrayEquals(new Long[] {first + 2, first + 3, first + 4}, RedisSEQ.UUIDs("order", 3));
    }

    @Test
    public void blankNamesCountUnderTheDefaultNameAndDeltasAreCapped() {
        // A name of only a blank counts under _DEFAULT_SEQ_NAME, so the next call by that name
        // gives first + 1.
        long first = RedisSEQ.UUID(" ");
        assertEquals(first + 1, RedisSEQ.UUID(RedisSEQ._DEFAULT_SEQ_NAME).longValue());
        try {
            // A batch one larger than _MAX_DELTA is refused with a RuntimeException carrying
            // exactly this message, before any counting.
            RedisSEQ.UUIDs("order", RedisSEQ._MAX_DELTA + 1);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Exceed the maximum value", e.getMessage());
        }
    }

    @Test
    public void aLockIsRefusedToOthersUntilItIsReleased() {
        JedisConfig.JedisConn owner = JedisConfig.getInstance().getConn();
        assertTrue(owner.tryLock("order", 1000, 60000));
        JedisConfig.JedisConn refused = JedisConfig.getInstance().getConn();
        // While the owner holds the lock on this name, a second connection must fail to take it;
        // once the owner calls unLock, a third connection gets it.
        assertFalse(refused.tryLock("order", 100, 60000));
        refused.close();
        owner.unLock("order");
        JedisConfig.JedisConn next = JedisConfig.getInstance().getConn();
        assertTrue(next.tryLock("order", 1000, 60000));
        next.unLock("order");
    }

    @Test
    public void theTimerDeletesTheKeysOfTwoDaysAgo() throws Exception {
        String oldKey = "old_" + LocalDate.now().minusDays(2).format(DateTimeFormatter.ofPattern(RedisSEQTimer.DAY_FORMAT_PATTERN));
        JedisConfig.JedisConn conn = JedisConfig.getInstance().getConn();
        // Plants a counter dated two days back, and UUID creates today's counter for the same name
        // with value 1. After the timer task runs, only today's key may be left, still holding 1.
        conn.set(oldKey, "5");
        RedisSEQ.UUID("old");
        runTheTimer();
        assertNull(conn.get(oldKey));
        assertEquals("1", conn.get("old_" + RedisSEQTimer.getInstance().getDayFormat()));
        conn.close();
    }

    @Test(timeout = 10000)
    public void aCounterPastItsMaximumIsAnError() {
        JedisConfig.JedisConn conn = JedisConfig.getInstance().getConn();
        // Today's counter already at _MAX_INCR makes both the single and the batch call fail. The
        // message only has to contain the text, and the timeout fails the test if either call
        // hangs instead.
        conn.set("full_" + RedisSEQTimer.getInstance().getDayFormat(), String.valueOf(RedisSEQ._MAX_INCR));
        conn.close();
        try {
            RedisSEQ.UUID("full");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Exceed the maximum value"));
        }
        try {
            RedisSEQ.UUIDs("full", 2);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Exceed the maximum value"));
        }
    }

    @Test(timeout = 10000)
    public void aFailedTryIsRetriedOnAFreshConnection() throws Exception {
        // the counter holds no number for a while, longer than the pool has connections for retries
        JedisConfig.JedisConn conn = JedisConfig.getInstance().getConn();
        String key = "later_" + RedisSEQTimer.getInstance().getDayFormat();
        // Redis refuses INCR on a value that is not an integer, so every try fails until the other
        // thread stores 5 after 1.5 seconds. One increment then gives 6, so UUID must return the
        // day followed by 0000000006.
        conn.set(key, "x");
        conn.close();
        new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            JedisConfig.JedisConn fixer = JedisConfig.getInstance().getConn();
            fixer.set(key, "5");
            fixer.close();
        }).start();
        assertEquals(RedisSEQTimer.getInstance().getDayFormat() + "0000000006", String.valueOf(RedisSEQ.UUID("later")));
    }

    @Test
    public void withoutRedisTheTimerKeepsRunning() throws Exception {
        RedisSEQ.UUID("gone");
        // With the server gone the timer task must still return normally; invoke would wrap any
        // exception it threw and fail the test.
        server.stop();
        runTheTimer();
    }

    // the timer has no public trigger: run its task as the schedule does
    private static void runTheTimer() throws Exception {
        // setAccessible lifts the access check that getDeclaredMethod leaves in place; the task
        // takes no arguments and runs on the timer's single instance.
        Method removeNotUsedKeys = RedisSEQTimer.class.getDeclaredMethod("removeNotUsedKeys");
        removeNotUsedKeys.setAccessible(true);
        removeNotUsedKeys.invoke(RedisSEQTimer.getInstance());
    }
}
