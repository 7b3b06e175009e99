/*
 * Buffers analytics records in a bounded in-memory queue and posts them in batches through
 * DCHttpClient. init stores the server identity, resolves the history directory and starts four
 * looping threads that all stop on the shared isRunning flag: upload, retry of saved files,
 * clearing of surplus files, and heartbeat. A batch whose post fails is written as a file in the
 * history directory, and the retry thread posts each such file again and deletes it on success.
 * Statistics for each upload or failed retry go into oss_queue and travel with the next batch the
 * upload thread builds.
 */
package com.dataeye.sdk.client.util;

import com.dataeye.sdk.client.DCAgent;
import com.dataeye.sdk.client.http.DCHttpClient;
import com.dataeye.sdk.client.logger.Logger;
import com.dataeye.sdk.client.logger.Util;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCEvent;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCOSS;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCOnline;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCPay;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCReg;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCRoleInfo;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCStatus;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCSync;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCSyncList;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCUserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * @ClassName: CachePool
 * @Description: 缓存池，处理上报数据缓存及补发数据缓存处理
 */
public class CachePool {
    private final Logger dataeyeLog = Logger.getLogger("dataeyelog");
    /**
     * All four interval fields are in seconds and are multiplied by 1000 before Thread.sleep.
     */
    private final int SleepTime = 3; // 每次休眠3秒
    private final int HeartBeatTime = 60;// 每次休眠60秒
    private final int His_SleepTime = 60;// 每次休眠60秒
    private final int Clear_SleepTime = 5;// 清理线程每次休眠5秒钟
    private String appid = "";
    private final String sdkVersion = "1010002";
    private String serverName = "";
    private String serverIp = "";
    private String osInfo = "";

    private String hisDir = ""; // 历史数据路径
    /**
     * Default only; init replaces it with its maxHistoryFile argument before the clear thread
     * starts reading it.
     */
    private int maxHistoryFileCount = 1000; // 历史文件最大保留数量
    // 上报数据池子, 最大限制长度为100W
    private final ArrayBlockingQueue<DCSync> queue = new ArrayBlockingQueue<DCSync>(1000000);
    // ossQueue队列
    private final ArrayBlockingQueue<DCOSS> oss_queue = new ArrayBlockingQueue<DCOSS>(10);
    /**
     * volatile so the four threads see the value written by stop(); each loop checks it only at
     * the top, so a thread exits after finishing its current pass and sleep.
     */
    private volatile boolean isRunning = true;

    /**
     * 初始化数据缓存池
     *
     * @param serverName
     * @param appid
     * @param logFilePath
     * @param maxHistoryFile
     * @return
     */
    public boolean init(String serverName, String appid, String logFilePath, int maxHistoryFile) {
        this.serverName = serverName;// 服务器名称
        // getServerLocalIP returns an empty string on error or when no address is found, and that
        // empty value is then sent in every batch and heartbeat.
        this.serverIp = getServerLocalIP();// 服务器内网IP
        this.osInfo = getOSInfo();

        this.appid = appid;
        if (null != logFilePath) {
            // Trailing slashes and then trailing backslashes are removed so that joining with the
            // separator does not double it, e.g. "/data/log//" becomes "/data/log" and the
            // directory becomes "/data/log/<appid>".
            logFilePath = logFilePath.replaceAll("[/]+$", "");
            logFilePath = logFilePath.replaceAll("[\\\\]+$", "");
        }
        final String hisFileDir = logFilePath + File.separator + appid;
        // The threads start only when this check returns true; on false, hisDir stays empty and
        // nothing runs.
        final boolean checkRes = DCAgent.checkFileDir(hisFileDir);

        if (checkRes) { // 判断缓存无异常，
            // 将内存中的数据补发线程启动
            hisDir = hisFileDir;
            maxHistoryFileCount = maxHistoryFile;
            // 数据发送上报线程
            new Thread(uploadThread).start();
            dataeyeLog.info(appid + " update thread start");
            // 数据文件补发线程
            new Thread(retryThread).start();
            dataeyeLog.info(appid + " retry thread start");
            // 数据文件清理线程
            new Thread(clearThread).start();
            dataeyeLog.info(appid + " clear thread start");
            // dc status数据上报线程
            new Thread(heartBeatThread).start();
            dataeyeLog.info(appid + " heart beat thread start");
            return true;
        } else {
            dataeyeLog.error(appid + " check cache pool his file error");
            return false;
        }
    }

    public void stop() {
        // Only clears the flag; the threads are not interrupted, so a retry or heartbeat thread
        // can take up to 60 seconds to notice.
        isRunning = false;
    }

    /**
     * 缓存玩家注册信息到数据上报队列
     *
     * @param dCUserInfo
     * @param dcReg
     */
    public void addUserInfo(DCUserInfo dCUserInfo, DCReg dcReg) {
        // offer does not block; when the queue already holds 1,000,000 records it returns false,
        // and because the result is ignored the record is not queued.
        queue.offer(DCSync.newBuilder().setUserInfo(dCUserInfo).setDCReg(dcReg).build());
    }

    /**
     * 缓存游戏玩家在线信息到数据上报队列
     *
     * @param dCUserInfo
     * @param online
     * @param dcRoleInfo
     */
    public void addOnline(DCUserInfo dCUserInfo, DCOnline online, DCRoleInfo dcRoleInfo) {
        // Role info is optional; either way the record carries exactly one online entry.
        if (dcRoleInfo != null) {
            queue.offer(DCSync.newBuilder().setUserInfo(dCUserInfo).addDCOnline(online).setDCRoleInfo(dcRoleInfo)
                    .build());
        } else {
            queue.offer(DCSync.newBuilder().setUserInfo(dCUserInfo).addDCOnline(online).build());
        }
    }

    /**
     * 缓存玩家充值付费信息到数据上报队列
     *
     * @param dCUserInfo
     * @param dCPay
     * @param dcRoleInfo
     */
    public void addPay(DCUserInfo dCUserInfo, DCPay dCPay, DCRoleInfo dcRoleInfo) {
        if (dcRoleInfo != null) {
            queue.offer(DCSync.newBuilder().setUserInfo(dCUserInfo).addDCPay(dCPay).setDCRoleInfo(dcRoleInfo).build());
        } else {
            queue.offer(DCSync.newBuilder().setUserInfo(dCUserInfo).addDCPay(dCPay).build());
        }
    }

    /**
     * 缓存游戏事件信息到数据上报队列
     *
     * @param dCUserInfo
     * @param dCEvent
     * @param dcRoleInfo
     */
    public void addEvent(DCUserInfo dCUserInfo, DCEvent dCEvent, DCRoleInfo dcRoleInfo) {
        if (dcRoleInfo != null) {
            queue.offer(DCSync.newBuilder().setUserInfo(dCUserInfo).addDCEvent(dCEvent).setDCRoleInfo(dcRoleInfo).build());
        } else {
            queue.offer(DCSync.newBuilder().setUserInfo(dCUserInfo).addDCEvent(dCEvent).build());
        }
    }

    /**
     *
     * 缓存游戏事件队列信息到数据上报队列
     *
     * @param dCUserInfo
     * @param dCEventList
     * @param dcRoleInfo
     */
    public void addEventList(DCUserInfo dCUserInfo, List<DCEvent> dCEventList, DCRoleInfo dcRoleInfo) {
        if (dcRoleInfo != null) {
            // The whole list goes into a single record, so one queue slot holds every event in it.
            queue.offer(DCSync.newBuilder().setUserInfo(dCUserInfo).addAllDCEvent(dCEventList).setDCRoleInfo(dcRoleInfo).build());
        } else {
            queue.offer(DCSync.newBuilder().setUserInfo(dCUserInfo).addAllDCEvent(dCEventList).build());
        }
    }

    /**
     * 获取用户对应账户及平台的唯一HashKey
     *
     * @param accountId
     * @param platform
     * @return
     */
    public String getKey(String accountId, int platform) {
        // Example: account "abc" with platform 2 gives "abc|2".
        return accountId + "|" + platform;
    }

    /**
     * SimpleDateFormat is not thread-safe; here only this pool's upload thread formats with it.
     */
    public final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 数据上报线程
     */
    public final Runnable uploadThread = new Runnable() {
        public void run() {
            long counter = 0;
            while (isRunning) {
                // counter starts at 0 and is compared before the increment, so the log line
                // appears on passes 0, 10, 20 and so on.
                if (counter++ % 10 == 0) {
                    dataeyeLog.info("uploadThread running " + SDF.format(new Date()));
                }
                // 每次最多上传1000条数据
                upload(1000);
                // 队列积压超过1000条时不休眠，立即继续上传
                try {
                    // Example: with 2500 queued, one pass drains 1000 and leaves 1500, so the loop
                    // repeats at once; the next pass leaves 500, so the thread sleeps 3 seconds.
                    if (queue.size() > 1000) {
                        continue;
                    }
                    Thread.sleep(SleepTime * 1000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short; the loop keeps going while isRunning
                    // is true.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 将queue中的数据，发送到服务器
     */
    public final void upload(int maxItem) {
        // The inner try records a failure in the statistics, and the outer try keeps any error
        // from building those statistics from escaping to the upload loop.
        try {
            // 初始化参数，上报开始时间，上报成功标志，上报异常错误，上报条数，上报字节数
            final long start = System.currentTimeMillis();
            boolean isSuccess = true;
            String failException = "";
            int itemCnt = 0;
            int totalBytes = 0;
            try {
                List<DCSync> list = new ArrayList<DCSync>();
                // A maxItem of zero or less drains the entire queue in one batch.
                if (maxItem > 0){
                    queue.drainTo(list, maxItem);
                } else{
                    queue.drainTo(list);
                }
                // 检查数据上报线程是否有数据
                if (list != null && !list.isEmpty()) {
                    itemCnt = list.size();// 数据条数
                    final List<DCOSS> dcOSSList = new ArrayList<DCOSS>();
                    // Up to 10 pending statistics records are removed here and attached to this
                    // batch; if the post fails, they survive only inside the saved file.
                    oss_queue.drainTo(dcOSSList, 10);
                    // 构建上传请求
                    DCSyncList dcSyncList = null;
                    // The two builders differ only in whether statistics are attached.
                    if (dcOSSList.isEmpty()) {
                        dcSyncList = DCSyncList.newBuilder()
                                .addAllDCSyncList(list)
                                .setAppid(appid)
                                .setSdkVersion(sdkVersion)
                                .setServerName(serverName)
                                .setServerIp(serverIp)
                                .build();
                    } else {
                        dcSyncList = DCSyncList.newBuilder()
                                .addAllDCSyncList(list)
                                .addAllDCOSS(dcOSSList)
                                .setAppid(appid)
                                .setSdkVersion(sdkVersion)
                                .setServerName(serverName)
                                .setServerIp(serverIp)
                                .build();
                    }
                    try {
                        // 上传日志到服务器
                        DCHttpClient.post(dcSyncList.toByteArray());
                        // Only the sync records are summed, not the attached statistics or
                        // envelope fields, and only after a successful post, so a failed batch
                        // reports 0 bytes.
                        for (DCSync dcsSync : dcSyncList.getDCSyncListList()) {
                            totalBytes += dcsSync.getSerializedSize();
                        }
                        dataeyeLog.info(appid + " update success," + "upload " + itemCnt + " records,cost "
                                + (System.currentTimeMillis() - start) + "millseconds");
                    } catch (final Exception e) {
                        // On a failed post the full serialized batch, statistics included, goes to
                        // a history file for the retry thread.
                        isSuccess = false;
                        failException = e.getMessage();
                        e.printStackTrace();
                        dataeyeLog.error(appid + " upload http error", e);
                        // 本地存储
                        save(dcSyncList.toByteArray());
                    }
                }
            } catch (Throwable t) {
                // Reached by errors outside the post itself, such as draining or building the
                // message; such a failure is recorded with the exception text "other".
                t.printStackTrace();
                isSuccess = false;
                failException = "other";
            }

            // 记录本次上传的统计信息，随下次上报一起发送
            if (itemCnt > 0) {
                final long cost = System.currentTimeMillis() - start;
                DCOSS dcOSS = DCOSS.newBuilder().setCost(cost)
                        .setSucc(isSuccess ? 1 : 0)//是否上传成功
                        .setFail(isSuccess ? 0 : 1)//是否失败
                        .setException(failException)//失败原因
                        .setTotalBytes(totalBytes)//本次上传的数据量：byte
                        .setItemCnt(itemCnt) // 上传条数
                        .build(); // 创建oss记录成功
                // If 10 records are already pending, offer returns false and this record is not
                // kept.
                oss_queue.offer(dcOSS);
            }
        } catch (Throwable t) {
            dataeyeLog.error(appid + " upload thread excpeiton", t);
        }
    }

    /**
     * 每个间隔时间补发一次
     */
    public final Runnable retryThread = new Runnable() {
        public void run() {
            while (isRunning) {
                // retry
                try {
                    // 当前的备份文件
                    final File hisFileDir = new File(hisDir);
                    // listFiles returns null when hisDir is not a readable directory; the for loop
                    // then throws, the outer catch logs it, and the thread still sleeps and tries
                    // again.
                    final File[] fileSet = hisFileDir.listFiles();
                    // 上传历史文件
                    for (final File file : fileSet) {
                        // Each file is handled on its own, so a failure on one does not stop the
                        // others in the same pass.
                        long start = System.currentTimeMillis();
                        BufferedInputStream bis = null;
                        boolean isSuccess = false;
                        String failException = "";
                        int byteLength = 0;
                        try {
                            bis = new BufferedInputStream(new FileInputStream(file));
                            byteLength = bis.available();
                            byte[] data = new byte[byteLength];
                            bis.read(data);

                            // The file's bytes are posted as one request, unchanged, in the same
                            // serialized form that save wrote.
                            DCHttpClient.post(data);
                            isSuccess = true;
                        } catch (Throwable t) {
                            dataeyeLog.error(appid + " [retryThread] excpeiton", t);
                            failException = t.getMessage();
                        } finally {
                            // Success deletes the file and queues no statistics; failure keeps the
                            // file for the next pass 60 seconds later and queues a record whose
                            // item count is -1.
                            if (isSuccess) { // send success , delete the file
                                file.delete();
                                dataeyeLog.info(appid + " [retryThread] upload history file success,filename="
                                        + file.getName());
                            } else {
                                final long cost = System.currentTimeMillis() - start;
                                DCOSS dcOSS = DCOSS.newBuilder().setCost(cost)
                                        .setSucc(isSuccess ? 1 : 0)//是否上传成功
                                        .setFail(isSuccess ? 0 : 1)//是否失败
                                        .setException(failException)// 失败原因
                                        .setTotalBytes(byteLength)//本次上传的数据量：byte
                                        .setItemCnt(-1) // 补发不统计条数
                                        .build(); // 创建oss记录成功
                                oss_queue.offer(dcOSS);
                            }
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (Throwable t) {
                                    dataeyeLog.error(appid + " [retryThread] upload history file ,close stream error",
                                            t);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    dataeyeLog.error(appid + " [retryThread] retry　upload thread excpeiton", t);
                }
                try {
                    Thread.sleep(His_SleepTime * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };

	/**
     * 每隔5s进行历史文件的清理，只保留最新的maxHistoryFileCount个
     */
    public final Runnable clearThread = new Runnable() {
        public void run() {
            while (isRunning) {
                // 清理超出数量上限的最旧文件
                try {
                    File hisFileDir = new File(hisDir);
                    File[] fileSet = hisFileDir.listFiles();
                    int length = fileSet.length;
                    // Nothing is sorted or deleted until the file count exceeds the limit.
                    if (length > maxHistoryFileCount) {
                        // 进行有序的排列
                        Arrays.sort(fileSet, new Comparator<File>() {
                            public int compare(File file1, File file2) {
                                // Files are ordered by the numbers Util.getFullDateInteval derives
                                // from their names, smallest first, so deletion starts from the
                                // smallest value.
                                long file1NameLong = Util.getFullDateInteval(file1.getName());
                                long file2NameLong = Util.getFullDateInteval(file2.getName());
                                // Equal values never return 0; the first file is treated as
                                // smaller.
                                return file1NameLong > file2NameLong ? 1 : -1;
                            }
                        });

                        // Example: 1005 files with a limit of 1000 gives 5, so the first five
                        // files in sorted order are removed.
                        int needDelCount = length - maxHistoryFileCount;
                        for (File file : fileSet) {
                            if (needDelCount <= 0) {
                                break;
                            }

                            try {
                                file.delete();
                                dataeyeLog.info(appid + " [clearThread] clear file=" + file.getName());
                            } catch (Throwable t) {
                                dataeyeLog.error(appid + " [clearThread] clear error, file=" + file.getName(), t);
                            }
                            // The count drops whether or not delete succeeded, so each pass tries
                            // exactly needDelCount files.
                            needDelCount--;
                        }
                    }
                } catch (Throwable t) {
                    dataeyeLog.error(appid + " [clearThread]   error ", t);
                }
                try {
                    Thread.sleep(Clear_SleepTime * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * dc心跳包
     */
    public final Runnable heartBeatThread = new Runnable() {
        public void run() {
            // Built once before the loop, so every heartbeat carries the appid, server name, IP
            // and OS info that init set before starting this thread.
            DCStatus dcStatus = DCStatus.newBuilder()
                    .setAppid(appid)
                    .setSdkVersion(sdkVersion)
                    .setServerIp(serverIp)
                    .setServerName(serverName)
                    .setOsVersion(osInfo)
                    .build();

            while (isRunning) {
                // 发送dcStatus
                try {
                    // 数据流发送到服务端
                    DCHttpClient.postHeartBeat(dcStatus.toByteArray());
                } catch (Throwable t) {
                    // Failures are only logged; the next heartbeat goes out after the 60-second
                    // sleep.
                    dataeyeLog.error(appid + " heart beat error...");
                }
                // 休眠60秒
                try {
                    Thread.sleep(HeartBeatTime * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 数据存入本地文件，便于补发
     */
    private final void save(byte[] data) {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(
                    new FileOutputStream(hisDir + File.separator + Util.getDateAllInfo(System.currentTimeMillis())));
            bos.write(data);
            bos.flush();
        } catch (Exception e) {
            // A write failure is only logged, and the batch is not put back on the queue.
            dataeyeLog.error(appid + " write history error", e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    dataeyeLog.error(appid + " close file output stream error", e);
                }
            }
        }
    }

    public String getOSInfo() {
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        String osVersion = System.getProperty("os.version");
        // Name, architecture and version are joined with single spaces, in that order.
        return osName + " " + osArch + " " + osVersion;
    }

    public String getServerLocalIP() {
        List<NetworkInterface> netlist = new ArrayList<NetworkInterface>();
        boolean hasAddress = false;
        try {
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface ni = netInterfaces.nextElement();
                //如果是回环网卡，跳过
                if (ni.isLoopback()) {
                    continue;
                }
                // Inserting at index 0 reverses the enumeration order, so interfaces are scanned
                // from last to first.
                netlist.add(0, ni);
            }
            for (NetworkInterface ni : netlist) {
                Enumeration<InetAddress> cardipaddress = ni.getInetAddresses();
                while (cardipaddress.hasMoreElements()) {
                    InetAddress ip = cardipaddress.nextElement();
                    //非回环地址时，跳过127.0.0.1及IPv6地址，优先返回内网IPv4地址
                    if (!ip.isLoopbackAddress()) {
                        if (ip.getHostAddress().equalsIgnoreCase("127.0.0.1")) {
                            continue;
                        }
                        if (ip instanceof Inet6Address) {
                            continue;
                        }
                        // The prefix check is textual on the dotted string; the first IPv4 address
                        // that matches is returned right away.
                        if (ip instanceof Inet4Address && (ip.getHostAddress().startsWith("192.")
                                || ip.getHostAddress().startsWith("172.") || ip.getHostAddress().startsWith("10."))) {
                            return ip.getHostAddress();
                        }
                    }
                    hasAddress = true;
                }
            }
            // Returns the local host's address when no private IPv4 address is found, or an empty
            // string when no non-loopback interface has any address.
            return hasAddress ? InetAddress.getLocalHost().getHostAddress() : "";
        } catch (Exception e) {
            // Any failure, including from getLocalHost, yields an empty string.
            dataeyeLog.error("get server local ip error", e);
            return "";
        }
    }

}
