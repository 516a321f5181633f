/*
 * Issues per-name sequence numbers that restart each GMT+8 day, as a day number followed by a
 * counter. Each name-and-date pair keeps an in-memory counter that leases thousand-wide pages from
 * sequential children of /oseq2/sequence/<name>/<date>, so the same name and day get distinct page
 * numbers. getSEQ10 and getSEQ9 put the day first, then a six- or five-digit counter field, and
 * return a clock-based number with a fixed prefix when that fails. ZooKeeper setup happens once in
 * the static instance's constructor, and its errors are only printed.
 */
package com.calvatro.architecture.oseq.client;

import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.soa.common.util.ZkUtil;
import com.calvatro.zk.client.ZkClient;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSEQ2 {
    private final static Logger logger = LoggerFactory.getLogger(ClientSEQ2.class.getName());
    /**
     * Keyed by name and date joined together; each value is the next counter for that day, so a
     * new date starts a fresh counter at 0.
     */
    private static final ConcurrentHashMap<String, AtomicInteger> seqNameMap = new ConcurrentHashMap<String, AtomicInteger>();
    private static final AtomicLong modifytime = new AtomicLong(0L);
    // zookeeper
    private static ZkClient zkClient = null;
    private static final int MAX_SEQUENCE = 999999;  // 6位数字
    /**
     * Page width; pages 000 to 999 together cover 0 to MAX_SEQUENCE.
     */
    private static final int REGION_PAGENUMBER = 1000;


    /**
     * initEnv failures are printed, not thrown.
     */
    private ClientSEQ2() {
        logger.info("ClientSEQ2 constructed function init ...");
        getZkClient();
        try {
            initEnv();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info("ClientSEQ2 STATUS:" + "\r\n modifytime:" + modifytime);
    }

    private static final ClientSEQ2 instance = new ClientSEQ2();

    public static ClientSEQ2 getInstance() {
        return instance;
    }

    /**
     * Synchronized on the class, so the map lookup-or-insert and the page leasing do not
     * interleave between callers.
     */
    public static synchronized long getDateSEQ6(String seqName, String date) throws Exception {
        AtomicInteger seq = null;
        if (null != seqNameMap.get(seqName + date)) {
            seq = seqNameMap.get(seqName + date);
        } else {
            seq = new AtomicInteger(0);
            seqNameMap.put(seqName + date, seq);
        }
        if (seq.get() % REGION_PAGENUMBER == 0) {
            // Reached for a new counter (0) and at each thousand boundary; the name node and the
            // date node are created on demand.
            String dateNode = "/oseq2/sequence/" + seqName + "/" + date;
            if (!zkClient.exists(dateNode)) {
                String seqNameNode = "/oseq2/sequence/" + seqName;
                if (!zkClient.exists(seqNameNode)) {
                    zkClient.createPersistent(seqNameNode);
                    logger.info("create date node:" + seqNameNode);
                }

                zkClient.createPersistent(dateNode);
                logger.info("create date node:" + dateNode);
            }
            String sequenceNumberNode = zkClient.createPersistentSequential(dateNode + "/", "0");
            logger.info("sequence number node:" + sequenceNumberNode);
            // /oseq2/sequence/<name>/<date>/<seq> splits with an empty first element, so index 5
            // is the sequential name as long as name and date contain no '/'; e.g. 0000000007
            // gives page 7, counter 7000 to 7999.
            String[] seqNumber = sequenceNumberNode.split("/");
            long number = Long.parseLong(seqNumber[5]);
            // 分页号码限定在000-999之间
            if (0 > number || number > 999) {
                throw new Exception("sequence number invalid:" + number);
            }
            logger.info("sequence number:" + number);
            // 设置起始id
            seq.set((int) (number * REGION_PAGENUMBER));
        }
        // 最大值超过999999时， 抛异常
        if (seq.get() > MAX_SEQUENCE) {
            logger.error("Exceed the maximum value,sequence:" + seq.toString());
            throw new Exception("Exceed the maximum value,sequence:" + seq.toString());
        }
        return seq.getAndIncrement();
    }

    public static synchronized long getSEQ10(String seqName) throws Exception {
        try {
            long curtime = System.currentTimeMillis();
            // No four-hour shift here; the day count modulo 9999 plus 1001 lies in 1001 to 10999,
            // e.g. 1500 days after the base gives 2501.
            long dayNumber = ((curtime / 1000 - 1469980800) / 86400) % 9999 + 1001;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));

            StringBuilder uuid = new StringBuilder(String.format("%04d", dayNumber));
            // E.g. day 2501 and counter 7000 give 2501007000; the date passed down is today's in
            // GMT+8.
            uuid.append(String.format("%06d", getDateSEQ6(seqName, formatter.format(curtime))));
            return Long.parseLong(uuid.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an exhausted day, returns the fallback instead of throwing.
            return xGetSEQ10();
        }
    }

    public static long xGetSEQ10() throws Exception {
        // Prefix 88, then milliseconds since GMT+8 midnight; e.g. 09:00 gives 8832400000.
        StringBuilder uuid = new StringBuilder(String.format("%02d", 88));
        uuid.append(String.format("%08d", getTimeSpan()));
        return Long.parseLong(uuid.toString());
    }

    public static synchronized long getSEQ9(String seqName) throws Exception {
        try {
            long curtime = System.currentTimeMillis();
            long dayNumber = ((curtime / 1000 - 1469980800) / 86400) % 9999 + 1001;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));

            StringBuilder uuid = new StringBuilder(String.format("%04d", dayNumber));
            long seq = getDateSEQ6(seqName, formatter.format(curtime));
            // 超过5位数字时， 抛异常
            if (seq > 99999) {
                // Only pages 0 to 99 yield values up to 99999; later pages throw here after the
                // counter has already advanced, so that value is skipped.
                throw new Exception("Exceed the maximum value,sequence:" + seq);
            }
            // E.g. day 2501 and counter 7000 give 250107000.
            uuid.append(String.format("%05d", seq));
            return Long.parseLong(uuid.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return xGetSEQ9();
        }
    }

    public static long xGetSEQ9() throws Exception {
        // Prefix 8, then the eight-digit time of day; e.g. 832400000 at 09:00.
        StringBuilder uuid = new StringBuilder(String.format("%01d", 8));
        uuid.append(String.format("%08d", getTimeSpan()));
        return Long.parseLong(uuid.toString());
    }

    public static synchronized long getTimeSpan() throws Exception {
        // Sleeping 1 ms under the class lock moves successive reads to later milliseconds; the
        // result is the time since GMT+8 midnight.
        Thread.sleep(1);
        return (System.currentTimeMillis() + 28800000L) % 86400000L;    // 当日已占用时间, 当day改成隔天凌晨4点后，为了避免2个id一样，需要考虑时区问题
    }

    public static synchronized String getDate() throws Exception {
        // 取当前时间
        long curtime = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        // Today's date in GMT+8, with no four-hour shift.
        return formatter.format(curtime);
    }

    /**
     * Creates the root and /oseq2/sequence if absent; name and date nodes come later from
     * getDateSEQ6.
     */
    public static void initEnv() throws Exception {
        if (!zkClient.exists("/oseq2")) {
            zkClient.createPersistent("/oseq2");
            logger.info("create osequence root node:/oseq2");
        }
        if (!zkClient.exists("/oseq2/sequence")) {
            zkClient.createPersistent("/oseq2/sequence");
            logger.info("INIT NODE:/oseq2/sequence");
        }
    }

    /**
     * Uses the dedicated cluster when its server list is non-blank, else the root cluster; on
     * SoaException zkClient keeps its prior value.
     */
    private static synchronized void getZkClient() {
        try {
            String OSEQ_ZK_SERVER_LIST = "oseq-cluster1.serverList";
            String zkCluster = ProperitesContainer.provider().getProperty(OSEQ_ZK_SERVER_LIST);
            logger.info("zk cluster[" + zkCluster + "]");

            if (zkCluster != null && !zkCluster.trim().isEmpty()) {
                zkClient = ZkUtil.getZkClientInstance(OSEQ_ZK_SERVER_LIST);
            } else {
                // 未配置时使用根zk集群
                zkClient = ZkUtil.getRootZkClient();
                logger.warn("no oseq-cluster1.serverList config.use cluster1.serverList");
            }
        } catch (SoaException e) {
            e.printStackTrace();
        }
    }
}
