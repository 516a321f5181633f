/*
 * Issues numeric IDs made of a host tag, a four-digit day number and an eight-digit counter, with
 * ZooKeeper sequential nodes handing out distinct counter pages. Boot resolves the local IP, finds
 * or registers its node under /oseq2/ip, derives the tag from that node's suffix, checks the
 * server clock and sets the day. UUID joins the fields, and getNext leases a million-wide page
 * under the host's date node whenever the counter sits on a page boundary. All state is static and
 * shared. On failure the enabled flag drops and a clock-based ID is returned, and a later day
 * change then reboots.
 */
package com.calvatro.architecture.oseq.client;

import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.soa.common.util.SystemUtil;
import com.calvatro.soa.common.util.ZkUtil;
import com.calvatro.zk.client.ZkClient;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSEQ {
    private final static Logger logger = LoggerFactory.getLogger(ClientSEQ.class.getName());
    private static volatile String ip = null;
    /**
     * Host tag: the host node's suffix modulo 10000, plus 1000 outside the usa zone.
     */
    private static final AtomicInteger ipSeq = new AtomicInteger(0);
    private static volatile String ipSeqNode = null;
    /**
     * Date of the current date node in GMT+8; it is set when the day number changes, which Boot
     * guarantees because dateSeq starts at 0.
     */
    private static volatile String date = null;
    private static final AtomicInteger dateSeq = new AtomicInteger(0);
    /**
     * Next counter value; 0 or any multiple of REGION_PAGENUMBER means a page must be leased
     * first.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private static final AtomicLong modifytime = new AtomicLong(0L);
    /**
     * updateDateSeq reboots only while this is false.
     */
    private static volatile boolean enabled = false;
    // if namespace-zone is usa.
    private static volatile boolean usa_special = false;
    // zookeeper
    private static ZkClient zkClient = null;
    public static final int MAX_SEQUENCE = 99999999;  // 8位数字
    /**
     * Page width; page numbers 0 to 99 together cover 0 to MAX_SEQUENCE.
     */
    public static final int REGION_PAGENUMBER = 1000000;

    private ClientSEQ() {
        logger.info("ClientSEQ constructed function init ...");

        getNamespaceZone();
        getZkClient();
        Boot();
        logger.info("ClientSEQ STATUS:" + "\r\n ip:" + ip + "\r\n ipSeqNode:" + ipSeqNode
                + "\r\n ipSeq:" + ipSeq + "\r\n date:" + date + "\r\n dateSeq:" + dateSeq
                + "\r\n modifytime:" + modifytime + "\r\n enabled:" + enabled);
    }

    /**
     * Static initializers run in textual order, so the fields above exist before the constructor
     * uses them.
     */
    private static final ClientSEQ instance = new ClientSEQ();

    public static ClientSEQ getInstance() {
        return instance;
    }

    public static boolean getEnabled() {
        return enabled;
    }

    public AtomicInteger getIPSeq() throws Exception {
        return ipSeq;
    }

    public static AtomicInteger getDateSeq() throws Exception {
        updateDateSeq();
        return dateSeq;
    }

    // 获取编号，格式：  | IP tag number | Date number（4位数字） | Seq number （8位数字） |
    public static synchronized long UUID() throws Exception {
        try {
            // E.g. tag 1005, day 123 and counter 3000017 give 1005012303000017.
            StringBuilder uuid = new StringBuilder(ipSeq.toString());
            uuid.append(String.format("%04d", getDateSeq().get())).append(String.format("%08d", getNext()));
            return Long.parseLong(uuid.toString());
        } catch (Exception e) {
            enabled = false;
            e.printStackTrace();
            return xUUID();
        }
    }

    public static long xUUID() throws Exception {
        StringBuilder uuid = new StringBuilder(ipSeq.toString());
        // The day field is offset by 4000 and the counter is replaced by milliseconds since GMT+8
        // midnight; e.g. tag 1005 and day 123 at 09:00 give 1005412332400000.
        uuid.append(String.format("%04d", getDateSeq().get() + 4000)).append(String.format("%08d", getTimeSpan()));
        return Long.parseLong(uuid.toString());
    }

    public static synchronized long updateSequence() throws Exception {
        String dateNode = ipSeqNode + "/" + date;

        // 创建当前日期结点
        if (!zkClient.exists(dateNode)) {
            zkClient.createPersistent(dateNode);
            logger.info("create date node:" + dateNode);
        }

        // 创建分页号码结点
        String sequenceNumberNode = zkClient.createPersistentSequential(dateNode + "/", "0");
        logger.info("sequence number node:" + sequenceNumberNode);

        // 解析分页号码
        String[] seqNumber = sequenceNumberNode.split("/");
        // Splitting /oseq2/ip/<ip>#<n>/<date>/<seq> on '/' starts with an empty element, so index
        // 5 is the sequential name, e.g. 0000000003 parsed to 3.
        long number = Long.parseLong(seqNumber[5]);
        // 分页号码限定在00-99之间
        if (number < 0 || number > 99) {
            throw new Exception("sequence number invalid:" + number);
        }
        logger.info("sequence number:" + number);

        // 设置起始id
        sequence.set((int) (number * REGION_PAGENUMBER));
        // Page 3 sets the counter to 3000000, so getNext serves 3000000 to 3999999.
        return sequence.get();
    }

    public static synchronized long getNext() throws Exception {
        // 到达分页边界时，从zk申请新的分页号码
        if (sequence.get() % REGION_PAGENUMBER == 0) {
            // Runs on the first call, after a day reset to 0, and on reaching e.g. 4000000, which
            // leases whatever page ZooKeeper issues next, not necessarily page 4.
            updateSequence();
        }

        // 最大值超过99999999时， 抛异常
        if (sequence.get() > MAX_SEQUENCE) {
            throw new Exception("Exceed the maximum value,sequence:" + sequence.toString());
        }
        return sequence.getAndIncrement();
    }

    public static synchronized long getTimeSpan() throws Exception {
        Thread.sleep(1);
        // The 1 ms sleep under the class lock moves successive reads to later milliseconds; adding
        // 28800000 shifts to GMT+8, and the modulo keeps time since midnight, at most 86399999,
        // which fits eight digits.
        return (System.currentTimeMillis() + 28800000L) % 86400000L;    // 当日已占用时间, 当day改成隔天凌晨4点后，为了避免2个id一样，需要考虑时区问题
    }


    /**
     * 取当前的day number
     *
     * @return dateSeq
     */
    public static synchronized long updateDateSeq() throws Exception {
        // 取当前时间，往前算4小时，这样凌晨4点后才切换到新的一天
        long ctimeDelay4hour = System.currentTimeMillis() - 14400000L;

        // 从1469980800秒起算到当前的day number
        long dayNumber = ((ctimeDelay4hour / 1000 - 1469980800) / 86400) % 9999 + 1;
        // day number变化时，更新日期并重置序号
        if ((int) dayNumber != dateSeq.get()) {
            // The clock was pulled back four hours, then the whole days since the fixed base
            // second were taken modulo 9999 plus 1, giving 1 to 9999; e.g. 1000 days gives 1001.
            logger.info("dateSeq from " + dateSeq.toString() + " to " + dayNumber);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            date = formatter.format(ctimeDelay4hour);
            dateSeq.set((int) dayNumber);
            // Zero is a page boundary, so the next getNext leases a page under the new date node.
            sequence.set(0);
            if (!enabled) {
                // Boot calls this while enabled is still false, so the first boot nests a second
                // Boot, which sees the day unchanged and returns.
                Reboot();
            }
        }
        return dateSeq.get();
    }

    public static void initEnv() throws Exception {
        if (!zkClient.exists("/oseq2")) {
            zkClient.createPersistent("/oseq2");
            logger.info("create osequence root node:/oseq2");
        }

        if (!zkClient.exists("/oseq2/ip")) {
            zkClient.createPersistent("/oseq2/ip");

            // 创建一个ip编号结点
            String localIPSeqNode = zkClient.createPersistentSequential("/oseq2/ip/127.0.0.1#", "0");
            logger.info("INIT NODE:" + localIPSeqNode);
        }
    }

    public static synchronized long updateIPSeq() throws Exception {
        // 更新IP序号
        List<String> list = zkClient.getChildren("/oseq2/ip");

        // 查找本机IP对应的结点
        for (int i = 0; i < list.size(); i++) {
            String hashIPTagNo = "#" + list.get(i);
            if (hashIPTagNo.contains("#" + ip + "#")) {
                ipSeqNode = "/oseq2/ip/" + list.get(i);
                logger.info("EXIST NODE:" + ipSeqNode);
                break;
            }
        }
        // A node path kept from an earlier boot is reused when nothing matched.
        if (null == ipSeqNode) {
            // 创建一个IP编号结点
            ipSeqNode = zkClient.createPersistentSequential("/oseq2/ip/" + ip + "#", "0");
            logger.info("NEW NODE:" + ipSeqNode);
        }

        if (null != ipSeqNode) {
            String[] ipSeqNodeSplitByHash = ipSeqNode.split("#");
            // E.g. suffix 0000000005 gives tag 1005, or 5 in usa.
            int seqNumber = Integer.parseInt(ipSeqNodeSplitByHash[1]) % 10000;
            if (!usa_special) {
                seqNumber += 1000;
            }
            ipSeq.set(seqNumber);

            Stat wstat = zkClient.writeData(ipSeqNode, String.valueOf(0));
            logger.info("Increased,write PageNumber:" + String.valueOf(0) + ",modify time:" + wstat.getMtime());
            modifytime.set(wstat.getMtime());

            long ctime = System.currentTimeMillis();
            // 超过1小时，停止服务
            if (Math.abs(ctime - modifytime.longValue()) > 3600000L) {
                // The write above makes the server stamp a modification time; a gap of more than
                // an hour from the local clock fails Boot.
                logger.error("server time compare with client time,the deviation must be belong to 1 hours.");
                throw new Exception("server time compare with client time,the deviation must be belong to 1 hours");
            }
            return ipSeq.get();
        } else {
            throw new Exception("why? ipSeqNode is null.");
        }
    }

    private static synchronized boolean getNamespaceZone() {
        try {
            String nsZone = ProperitesContainer.provider().getProperty("namespace-zone");
            logger.info("namespace zone[" + nsZone + "]");
            // 在usa环境里，IP里的机器标识从0001开始。
            if (nsZone != null && nsZone.trim().equals("usa")) {
                usa_special = true;
                logger.info("namespace-zone is usa.");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * On SoaException zkClient stays null at startup, and Boot's first ZooKeeper call then throws,
     * leaving enabled false.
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

    /**
     * Reboot
     */
    public static synchronized boolean Reboot() {
        return Boot();
    }

    /**
     * Boot
     */
    private static synchronized boolean Boot() {
        try {
            ip = SystemUtil.getLocalhostIp().trim();
            if (ip.equals("127.0.0.1")) {
                logger.warn("local host:" + ip);
            }
            // 注册目录
            initEnv();
            // IP接口
            updateIPSeq();
            // 日期接口
            updateDateSeq();

            enabled = true;
        } catch (Exception e) {
            e.printStackTrace();
            enabled = false;
        }
        return enabled;
    }


}
