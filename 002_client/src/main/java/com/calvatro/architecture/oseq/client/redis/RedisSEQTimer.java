/*
 * Supplies the yyMMdd day string used in sequence keys and runs a daily cleanup of counter keys.
 * Creating the singleton starts a one-thread scheduler that runs removeNotUsedKeys at once and
 * then every day. Each run deletes, for every sequence name recorded since the last successful
 * run, that name's key from two days back, then clears the record. RedisSEQ adds names after each
 * successful increment.
 */
package com.calvatro.architecture.oseq.client.redis;

import com.calvatro.swift.comm.closeable.SwiftCloseAble;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisSEQTimer extends SwiftCloseAble {

    public static final String DAY_FORMAT_PATTERN = "yyMMdd";

    private static final Logger logger = LoggerFactory.getLogger(RedisSEQTimer.class);

    /**
     * Volatile supports the double-checked locking in getInstance.
     */
    public static volatile RedisSEQTimer redisSEQTimer;

    // 一个1线程的调度线程池，用于支撑oseq的定时任务
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1);

    // 记录被使用过的序列，再定时任务中，会根据这个列表进行定向key删除
    private static Set<String> usedSeqName = ConcurrentHashMap.newKeySet();

    private RedisSEQTimer() {
        // Initial delay 0 means the first cleanup runs as soon as the singleton is built.
        scheduledExecutorService.scheduleAtFixedRate(this::removeNotUsedKeys, 0, 1, TimeUnit.DAYS);
    }

    private void removeNotUsedKeys() {
        // Going two days back leaves today's and yesterday's counters untouched.
        String format = LocalDate.now().minusDays(2).format(DateTimeFormatter.ofPattern(DAY_FORMAT_PATTERN));
        JedisConfig.JedisConn jedisConn = null;
        try {
            jedisConn = JedisConfig.getInstance().getConn();
            for (String seqName : usedSeqName) {
                jedisConn.del(seqName + "_" + format);
            }
            // The set is cleared only after every delete succeeds; on failure the names stay for
            // the next run.
            usedSeqName.clear();
        } catch (Exception e) {
            logger.error("remove not used keys failed", e);
        } finally {
            if (jedisConn != null) {
                jedisConn.close();
            }
        }
    }

    public void addUsedSeqName(String seqName){
        usedSeqName.add(seqName);
    }

    public static RedisSEQTimer getInstance() {
        if (redisSEQTimer == null) {
            synchronized(RedisSEQTimer.class) {
                if (redisSEQTimer == null) {
                    redisSEQTimer = new RedisSEQTimer();
                }
            }
        }
        return redisSEQTimer;
    }

    public String getDayFormat(){
        return getDayFormat(new Date());
    }

    public String getDayFormat(Date date){
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe; it
        // uses the default time zone.
        return new SimpleDateFormat(DAY_FORMAT_PATTERN).format(date);
    }
}
