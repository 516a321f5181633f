/*
 * Hands out numeric IDs made of the six-digit day string followed by a zero-padded ten-digit
 * counter. The counter is kept in Redis under "<seqName>_<day>", so each day starts a new counter.
 * A single ID uses INCR; a batch uses INCRBY by the batch size and fills its array downward from
 * the returned upper bound. Each counter name used is recorded with RedisSEQTimer for later key
 * cleanup. On a Redis error the connection is closed, the thread sleeps 50–99 ms and the call
 * retries recursively.
 */
package com.calvatro.architecture.oseq.client.redis;

import com.calvatro.swift.comm.closeable.SwiftCloseAble;

import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisException;

public class RedisSEQ extends SwiftCloseAble {

    final private static Logger logger = LoggerFactory.getLogger(RedisSEQ.class);

    public static final String _DEFAULT_SEQ_NAME = "OSEQ_REDIS_SEQ";

    /**
     * Ten digits, matching the %010d width used when the counter is appended to the day.
     */
    public static final long _MAX_INCR = 9999999999L;  // UUID 后10位最大取值
    public static final int _MAX_DELTA = 999999999;  // UUIDs delta最大取值值

    static {
        JedisConfig.JedisConn jedisConn = null;
        try {
            // The static block builds the Redis client at class load, so bad configuration fails
            // then as an initializer error.
            jedisConn = JedisConfig.getInstance().getConn();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (jedisConn != null) {
                jedisConn.close();
            }
        }
    }

    public static Long UUID() {
        return UUID(_DEFAULT_SEQ_NAME);
    }

    public static Long UUID(String seqName) {
        if (StringUtils.isBlank(seqName))
            seqName = _DEFAULT_SEQ_NAME;
        Long result = null;
        JedisConfig.JedisConn jedisConn = null;
        try {
            jedisConn = JedisConfig.getInstance().getConn();
            try {
                String day = RedisSEQTimer.getInstance().getDayFormat();
                // A counter of 42 becomes "0000000042"; appended to the six-digit day it forms a
                // 16-digit number, well within long range.
                String incrVal = String.format("%010d", getIncrVal(jedisConn, day, seqName));
                result = Long.parseLong( day + incrVal);
            } catch (JedisException e) {
                e.printStackTrace();
                logger.warn("try lock failed,the oseq tool will be retry after sleep some times.");
                // Closing and nulling first lets the retry borrow a fresh connection and stops the
                // finally block from closing this one again.
                jedisConn.close();
                jedisConn = null;
                Thread.sleep(randTime());
                result = UUID(seqName);
            }
        } catch (Exception e) {
            // Wraps InterruptedException from the sleep and non-Redis failures, including the
            // counter-overflow exception.
            throw new RuntimeException(e);
        } finally {
            if (jedisConn != null) {
                jedisConn.close();
            }
            if (logger.isDebugEnabled()) {
                // Debug logging prints the full current stack trace on every call.
                logger.debug(seqName + ":" + result + ", trace:\n" + getStackTrace());
            }
        }
        return result;
    }

    public static Long[] UUIDs(String seqName, int delta) {
        if (StringUtils.isBlank(seqName))
            seqName = _DEFAULT_SEQ_NAME;
        // A delta of zero yields an empty array after an INCRBY of 0; a negative delta fails when
        // the array is created.
        if(delta > _MAX_DELTA){
            throw new RuntimeException("Exceed the maximum value");
        }
        Long[] result = new Long[delta];
        JedisConfig.JedisConn jedisConn = null;
        try {
            jedisConn = JedisConfig.getInstance().getConn();
            try {
                String day = RedisSEQTimer.getInstance().getDayFormat();
                Long incr = getIncrVal(jedisConn, day, seqName, Long.valueOf(delta));
                // If the counter was 10 and delta is 3, INCRBY returns 13 and the loop fills index
                // 2=13, 1=12, 0=11, so the reserved range comes out ascending.
                for (int index = delta - 1; index >= 0; index--) {
                    result[index] = Long.parseLong( day + String.format("%010d", incr--));
                }
            } catch (JedisException e) {
                e.printStackTrace();
                logger.warn("try lock failed,the oseq tool will be retry after sleep some times.");
                jedisConn.close();
                jedisConn = null;
                Thread.sleep(randTime());
                result = UUIDs(seqName, delta);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (jedisConn != null) {
                jedisConn.close();
            }
            if (logger.isDebugEnabled()) {
                logger.debug(seqName + ":" + result + ", trace:\n" + getStackTrace());
            }
        }
        return result;
    }

    private static String getStackTrace() {
        StringBuilder result =  new StringBuilder();
        StackTraceElement[] element = Thread.currentThread().getStackTrace();
        for (int i = 0; i < element.length; i++) {
            result.append("\t").append(element[i]).append("\n");
        }
        return result.toString();
    }

    private static long randTime() {
        // nextInt(50) gives 0–49, so the delay is 50–99 ms.
        return new Random().nextInt(50) + 50;
    }

    private static Long getIncrVal(JedisConfig.JedisConn jedisConn, String day, String seqName) {
        return getIncrVal(jedisConn, day, seqName, null);
    }
    // 获取自增长间隔内的一个值
    private static Long getIncrVal(JedisConfig.JedisConn jedisConn, String day, String seqName, Long increment) {
        String key = seqName + "_" +day;
        Long incrVal ;
        // A null increment, used for single IDs, takes the INCR path; given the delta cap, batch
        // increments always take INCRBY.
        if (null !=increment && increment < _MAX_INCR) {
            incrVal = jedisConn.incrBy(key, increment);
        }else {
            incrVal = jedisConn.incr(key);
        }
        // The increment has already been applied in Redis when this throws.
        if (incrVal > _MAX_INCR) {
            throw new RuntimeException("Exceed the maximum value,sequence:"+incrVal);
        }
        // Recorded only after a successful, in-range increment.
        RedisSEQTimer.getInstance().addUsedSeqName(seqName);

        return incrVal;
    }

}
