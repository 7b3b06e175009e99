/*
 * Gathers game analytics for each application id and passes the records to that id's CachePool,
 * which stores them and uploads them. The static setBaseConf must succeed first. It checks or
 * creates the base directory, sets the log and data file limits, and starts logging. After that,
 * getInstance creates one agent per appid, or returns the existing one, and keeps it in a shared
 * static map. Each reporting method turns its domain or protobuf input into DCEvent/DCPair
 * messages, converting numbers to strings, and hands them to the pool along with the user and role
 * info. stop and stopAll end the pools and call upload(0).
 */
package com.dataeye.sdk.client;

import com.dataeye.sdk.client.domain.DCCoin;
import com.dataeye.sdk.client.domain.DCItem;
import com.dataeye.sdk.client.domain.DCLevelUp;
import com.dataeye.sdk.client.domain.DCTask;
import com.dataeye.sdk.client.logger.LoggerFactory;
import com.dataeye.sdk.client.util.CachePool;
import com.dataeye.sdk.proto.DCServerSync;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCEvent;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCOnline;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCPair;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCPay;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCReg;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCRoleInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Main DataEye Agent接口
 *
 */
public class DCAgent {

    /**
     * Set to true only by a setBaseConf call that succeeds, and shared by every agent. While it is
     * false, getInstance and the constructor throw. A later setBaseConf that fails sets it back to
     * false, which blocks new agents but leaves existing ones working.
     */
    private static boolean isInit = false;
    /**
     * Set to true at the end of the constructor whether or not cachePool.init succeeded. Every
     * reporting method checks only this flag, so events still reach a pool whose init returned
     * false.
     */
    private boolean isAgentInit = false;
    /**
     * Each agent owns its own pool, built in the constructor from the static settings that apply
     * at that moment.
     */
    private CachePool cachePool = null;
    /**
     * Holds one agent per appid. The shown code never removes entries, so a stopped agent stays in
     * the map and getInstance returns it again.
     */
    private static final ConcurrentHashMap<String, DCAgent> poolMap = new ConcurrentHashMap<>();

    /**
     * The constructor passes these static settings by value into each new CachePool. A setBaseConf
     * call made later therefore changes only agents created after it.
     */
    private static String baseFileDir = "";
    private static String serverName = "";
    private static int maxHistoryLogFile = 0;
    private static int maxHistoryDataFile = 0;

    /**
     * DataEye Agent SDK的基本配置
     *
     * @param svrName     自定义服务名
     * @param baseDir     log base dir
     * @param logFileNum  堆积的log文件最大数
     * @param dataFileNum 最大缓存堆积数量
     */
    public static final void setBaseConf(String svrName, String baseDir, int logFileNum, int dataFileNum) {
        // The directory is stored before it is checked. If the check fails, the rejected path
        // stays in baseFileDir, while serverName and the limits keep the values from the previous
        // call.
        baseFileDir = baseDir;
        if (!checkFileDir(baseFileDir)) {
            isInit = false;
            System.err.println("ERROR DataEye SDK init failed! ");
            return;
        }
        serverName = svrName;
        // A count of zero or less falls back to a default. For example, logFileNum 0 gives 15 log
        // files, and dataFileNum -1 gives 2000 data files.
        if (logFileNum <= 0) {
            maxHistoryLogFile = 15;
        } else {
            maxHistoryLogFile = logFileNum;
        }
        if (dataFileNum <= 0) {
            maxHistoryDataFile = 2000;
        } else {
            maxHistoryDataFile = dataFileNum;
        }
        // Logging is started before isInit becomes true, so no agent can be created until logging
        // has been set up.
        LoggerFactory.init(baseFileDir, maxHistoryLogFile);
        isInit = true;
    }

    /**
     * 实例化DCAgent
     *
     * @param appid 游戏项目ID
     * @return 实例化对象
     */
    public static final synchronized DCAgent getInstance(String appid) {
        // The method is synchronized, so the lookup, creation and put form one step among callers.
        // Without it, two threads asking for a new appid at the same time could each build a
        // separate CachePool.
        if (!isInit) {
            throw new RuntimeException("the DCAgent should setBaseConf() first!!");
        }

        DCAgent dcAgent = poolMap.get(appid);

        if (dcAgent == null) {
            dcAgent = new DCAgent(appid);
        }

        // The put also runs when the agent was found, which just stores the same instance again.
        poolMap.put(appid, dcAgent);
        return dcAgent;
    }

    /**
     * 构造函数
     *
     * @param appid 游戏项目ID
     */
    private DCAgent(String appid) {
        // The constructor is private and only getInstance calls it, and getInstance has already
        // done this check.
        if (!isInit) {
            System.err.println("the DCAgent should setBaseConf() first!!");
            throw new RuntimeException("the DCAgent should setBaseConf() first!!");
        }

        cachePool = new CachePool();
        // The result of init is only printed. A failed init does not stop construction or block
        // reporting.
        if (cachePool.init(serverName, appid, baseFileDir, maxHistoryDataFile)) {
            System.out.println(appid + " cache pool init success");
        } else {
            System.err.println(appid + "cache pool init failed");
        }
        isAgentInit = true;
    }

    /**
     * 停止
     */
    public final void stop() {
        // The pool is stopped first and then upload(0) is called on it. Keep this order if you
        // change the shutdown.
        cachePool.stop();
        cachePool.upload(0);
    }


    /**
     * 停止所有实例
     */
    public static final void stopAll() {

        // Iterating a ConcurrentHashMap does not throw if getInstance adds an agent during the
        // loop, but such an agent may or may not be stopped. If one stop call throws, the loop
        // ends and the remaining agents are not stopped.
        for (Map.Entry<String, DCAgent> entry : poolMap.entrySet()) {
            System.out.println("begin stop " + entry.getKey());
            entry.getValue().stop();
            System.out.println("stop " + entry.getKey());
        }
    }

    /**
     * 检查目录是否存在
     *
     * @param fileDir 文件目录
     * @return 成功标识
     */
    public static final boolean checkFileDir(String fileDir) {
        // A null or empty path is rejected before any file system access.
        if (fileDir == null || fileDir.isEmpty()) {
            System.err.println("ERROR DataEye log component not init,cause fileDir null");
            return false;
        }
        File dir = new File(fileDir);
        if (!dir.exists()) {
            System.out.println("INFO fileDir=" + fileDir
                    + " has not been created,now try creating..");
            // Here the path does not exist yet, so this check can only print a warning. The mkdir
            // result alone decides the outcome.
            if (!dir.canWrite()) {
                System.out.println("ERROR " + fileDir
                        + "  read only,directory create fail!");
            }
            // mkdir creates only the last path element. If a parent directory is missing, it
            // returns false and setBaseConf fails.
            if (dir.mkdir()) {
                System.out
                        .println("INFO " + fileDir + " create success!");
            } else {
                return false;
            }
        } else if (dir.isDirectory()) {
        } else {
            // A path that exists but is a regular file is rejected.
            System.out.println("ERROR " + fileDir + "  not a correct directory!");
            return false;
        }
        return true;
    }

    /**
     * 激活账号
     *
     * @param dcUserInfo 账号信息
     * @param actTime    激活时间
     */
    public final void act(DCServerSync.DCMessage.DCUserInfo dcUserInfo, int actTime) {
        if (isAgentInit) {
            // act and reg both go through addUserInfo. The DCReg built here sets only actTime,
            // while reg sets only regTime.
            cachePool.addUserInfo(dcUserInfo, DCReg.newBuilder().setActTime(actTime).build());
        } else {
            System.err.println("ERROR call 'login' api failed,cause not init");
        }
    }

    /**
     * 创建账号
     *
     * @param dcUserInfo 账号信息
     * @param regTime    注册时间
     */
    public final void reg(DCServerSync.DCMessage.DCUserInfo dcUserInfo, int regTime) {
        if (isAgentInit) {
            // Same path as act, but the DCReg carries regTime instead of actTime.
            cachePool.addUserInfo(dcUserInfo, DCReg.newBuilder().setRegTime(regTime).build());
        } else {
            System.err.println("ERROR call 'login' api failed,cause not init");
        }
    }


    /**
     * 当前在线
     *
     * @param dcUserInfo 账号信息
     * @param online     在线信息
     * @param roleInfo   用户角色信息
     */
    public final void online(DCServerSync.DCMessage.DCUserInfo dcUserInfo, DCOnline online, DCServerSync.DCMessage.DCRoleInfo roleInfo) {

        if (isAgentInit) {
            // The online record is passed to the pool unchanged together with the user and role
            // info.
            cachePool.addOnline(dcUserInfo, online, roleInfo);
        } else {
            System.err.println("ERROR call 'online' api failed,cause not init");
        }
    }

    /**
     * 充值
     *
     * @param dcUserInfo 账号信息
     * @param pay        充值信息
     * @param roleInfo   用户角色信息
     */
    public final void pay(DCServerSync.DCMessage.DCUserInfo dcUserInfo, DCPay pay, DCServerSync.DCMessage.DCRoleInfo roleInfo) {

        if (isAgentInit) {
            // Like online, the pay message is forwarded without any changes.
            cachePool.addPay(dcUserInfo, pay, roleInfo);
        } else {
            System.err.println("ERROR call 'pay' api failed,cause not init");
        }
    }

    /**
     * 代币产出统计事件
     *
     * @param userInfo 账号信息
     * @param dcCoin   货币信息
     * @param roleInfo 角色信息
     */
    public final void coinGain(DCServerSync.DCMessage.DCUserInfo userInfo, DCCoin dcCoin, DCServerSync.DCMessage.DCRoleInfo roleInfo) {
        if (isAgentInit) {
            // id, num, coinType
            List<DCPair> coinGainList = new ArrayList<>();
            // One coinGain call produces two events: the gain itself (id, amount, currency type)
            // and a snapshot of the balance. Numbers become strings by concatenating them with "".
            // For example, a coin amount of 50 is stored as "50".
            coinGainList.add(DCPair.newBuilder().setKey("id").setValue(dcCoin.getType()).build());
            coinGainList.add(DCPair.newBuilder().setKey("num").setValue(dcCoin.getCoinNum() + "").build());
            coinGainList.add(DCPair.newBuilder().setKey("coinType").setValue(dcCoin.getCoinType()).build());
            DCEvent gainEvent = DCEvent.newBuilder().setEventId("_DESelf_Coin_Gain").addAllDcPairList(coinGainList).build();

            // seq(当前时间戳), total, coinType
            List<DCPair> coinStayList = new ArrayList<>();
            // seq is the current time in whole seconds from getCurrentTime. Two snapshots taken
            // within the same second get the same seq.
            coinStayList.add(DCPair.newBuilder().setKey("seq").setValue(getCurrentTime() + "").build());
            coinStayList.add(DCPair.newBuilder().setKey("total").setValue(dcCoin.getTotalCoin() + "").build());
            coinStayList.add(DCPair.newBuilder().setKey("coinType").setValue(dcCoin.getCoinType()).build());
            DCEvent stayEvent = DCEvent.newBuilder().setEventId("_DESelf_Coin_Num").addAllDcPairList(coinStayList).build();

            List<DCEvent> list = new ArrayList<>();
            list.add(gainEvent);
            list.add(stayEvent);
            // Both events go to the pool in one list, with the gain event before the snapshot.
            cachePool.addEventList(userInfo, list, roleInfo);
        } else {
            System.err.println("ERROR call 'coinGain' api failed,cause not init");
        }
    }


    /**
     * 代币消耗统计事件
     *
     * @param userInfo 账号信息
     * @param dcCoin   货币信息
     * @param roleInfo 角色信息
     */
    public final void coinLost(DCServerSync.DCMessage.DCUserInfo userInfo, DCCoin dcCoin, DCServerSync.DCMessage.DCRoleInfo roleInfo) {
        if (isAgentInit) {
            // id, num, coinType
            List<DCPair> coinLostList = new ArrayList<>();
            // Mirrors coinGain with the event id _DESelf_Coin_Lost. The balance snapshot event
            // that follows uses the same id and keys as the one in coinGain.
            coinLostList.add(DCPair.newBuilder().setKey("id").setValue(dcCoin.getType()).build());
            coinLostList.add(DCPair.newBuilder().setKey("num").setValue(dcCoin.getCoinNum() + "").build());
            coinLostList.add(DCPair.newBuilder().setKey("coinType").setValue(dcCoin.getCoinType()).build());
            DCEvent lostEvent = DCEvent.newBuilder().setEventId("_DESelf_Coin_Lost").addAllDcPairList(coinLostList).build();

            // seq(当前时间戳), total, coinType
            List<DCPair> coinStayList = new ArrayList<>();
            // The snapshot is built the same way as in coinGain: seconds timestamp, total balance
            // and currency type.
            coinStayList.add(DCPair.newBuilder().setKey("seq").setValue(getCurrentTime() + "").build());
            coinStayList.add(DCPair.newBuilder().setKey("total").setValue(dcCoin.getTotalCoin() + "").build());
            coinStayList.add(DCPair.newBuilder().setKey("coinType").setValue(dcCoin.getCoinType()).build());
            DCEvent stayEvent = DCEvent.newBuilder().setEventId("_DESelf_Coin_Num").addAllDcPairList(coinStayList).build();

            List<DCEvent> list = new ArrayList<>();
            list.add(lostEvent);
            list.add(stayEvent);
            // The loss event comes before the balance snapshot, in the same order coinGain uses.
            cachePool.addEventList(userInfo, list, roleInfo);
        } else {
            System.err.println("ERROR call 'coinLost' api failed,cause not init");
        }
    }


    /**
     * 角色升级
     *
     * @param userInfo 账号信息
     * @param dcLevelUp    升级信息
     * @param roleInfo 用户角色信息
     */
    public void levelUp(DCServerSync.DCMessage.DCUserInfo userInfo, DCLevelUp dcLevelUp, DCServerSync.DCMessage.DCRoleInfo roleInfo) {

        if (isAgentInit) {
            // startLevel, endLevel, spendTimeInLevel
            List<DCPair> levelUpList = new ArrayList<>();
            // The three level values are converted to strings. This single event is built without
            // calling setDuration.
            levelUpList.add(DCPair.newBuilder().setKey("startLevel").setValue(dcLevelUp.getStartLevel() + "").build());
            levelUpList.add(DCPair.newBuilder().setKey("endLevel").setValue(dcLevelUp.getEndLevel() + "").build());
            levelUpList.add(DCPair.newBuilder().setKey("spendTimeInLevel").setValue(dcLevelUp.getSpendTimeInLevel() + "").build());
            cachePool.addEvent(userInfo, DCEvent.newBuilder().setEventId("_DESelf_Level")
                            .addAllDcPairList(levelUpList).build()
                    , roleInfo);
        } else {
            System.err.println("ERROR call 'levelUp' api failed,cause not init");
        }
    }


    /**
     * 道具购买统计事件
     *
     * @param userInfo 账号信息
     * @param dcItem       道具信息
     * @param roleInfo 角色信息
     */
    public final void itemBuy(DCServerSync.DCMessage.DCUserInfo userInfo, DCItem dcItem, DCServerSync.DCMessage.DCRoleInfo roleInfo) {
        if (isAgentInit) {
            List<DCPair> itemList = new ArrayList<>();
            // itemBuy records the item with its price. Its keys virtualCurrency and currencyType
            // differ from the num/coinType keys that the coin events use.
            itemList.add(DCPair.newBuilder().setKey("itemId").setValue(dcItem.getItemId()).build());
            itemList.add(DCPair.newBuilder().setKey("itemType").setValue(dcItem.getItemType()).build());
            itemList.add(DCPair.newBuilder().setKey("itemCnt").setValue(dcItem.getItemCnt() + "").build());
            itemList.add(DCPair.newBuilder().setKey("virtualCurrency").setValue(dcItem.getCoinNum() + "").build());
            itemList.add(DCPair.newBuilder().setKey("currencyType").setValue(dcItem.getCoinType()).build());
            cachePool.addEvent(userInfo, DCEvent.newBuilder().setEventId("_DESelf_ItemBuy")
                            .addAllDcPairList(itemList).build()
                    , roleInfo);
        } else {
            System.err.println("ERROR call 'itemBuy' api failed,cause not init");
        }
    }

    /**
     * 获得道具
     *
     * @param userInfo 账号信息
     * @param dcItem       道具信息
     * @param roleInfo 角色信息
     */
    public final void itemGet(DCServerSync.DCMessage.DCUserInfo userInfo, DCItem dcItem, DCServerSync.DCMessage.DCRoleInfo roleInfo) {
        if (isAgentInit) {
            List<DCPair> itemList = new ArrayList<>();
            // itemGet and itemUse build the same four pairs (id, type, count, reason) and differ
            // only in the event id.
            itemList.add(DCPair.newBuilder().setKey("itemId").setValue(dcItem.getItemId()).build());
            itemList.add(DCPair.newBuilder().setKey("itemType").setValue(dcItem.getItemType()).build());
            itemList.add(DCPair.newBuilder().setKey("itemCnt").setValue(dcItem.getItemCnt() + "").build());
            itemList.add(DCPair.newBuilder().setKey("reason").setValue(dcItem.getReason()).build());
            cachePool.addEvent(userInfo, DCEvent.newBuilder().setEventId("_DESelf_ItemGet")
                            .addAllDcPairList(itemList).build()
                    , roleInfo);
        } else {
            System.err.println("ERROR call 'itemGet' api failed,cause not init");
        }
    }

    /**
     * 使用/消耗道具
     *
     * @param userInfo 账号信息
     * @param dcItem       道具信息
     * @param roleInfo 角色信息
     */
    public final void itemUse(DCServerSync.DCMessage.DCUserInfo userInfo, DCItem dcItem, DCServerSync.DCMessage.DCRoleInfo roleInfo) {
        if (isAgentInit) {
            List<DCPair> itemList = new ArrayList<>();
            // Same pairs as itemGet, but sent under _DESelf_ItemUse.
            itemList.add(DCPair.newBuilder().setKey("itemId").setValue(dcItem.getItemId()).build());
            itemList.add(DCPair.newBuilder().setKey("itemType").setValue(dcItem.getItemType()).build());
            itemList.add(DCPair.newBuilder().setKey("itemCnt").setValue(dcItem.getItemCnt() + "").build());
            itemList.add(DCPair.newBuilder().setKey("reason").setValue(dcItem.getReason()).build());
            cachePool.addEvent(userInfo, DCEvent.newBuilder().setEventId("_DESelf_ItemUse")
                            .addAllDcPairList(itemList).build()
                    , roleInfo);
        } else {
            System.err.println("ERROR call 'itemUse' api failed,cause not init");
        }
    }

    /**
     * 任务或者关卡完成
     *
     * @param userInfo 账号信息
     * @param dcTask   任务信息
     * @param roleInfo 角色信息
     */
    public final void taskComplete(DCServerSync.DCMessage.DCUserInfo userInfo, DCTask dcTask, DCServerSync.DCMessage.DCRoleInfo roleInfo) {
        if (isAgentInit) {
            // taskId, taskType, result=1
            List<DCPair> taskList = new ArrayList<>();
            taskList.add(DCPair.newBuilder().setKey("taskId").setValue(dcTask.getTaskId()).build());
            // The task type is stored as the string form of its val(). result "1" marks success.
            // taskFail sends the same event id with "0" and an extra reason pair.
            taskList.add(DCPair.newBuilder().setKey("taskType").setValue(dcTask.getTaskType().val() + "").build());
            taskList.add(DCPair.newBuilder().setKey("result").setValue("1").build());
            // The task duration goes into the event's own duration field, not into a pair.
            cachePool.addEvent(userInfo
                    , DCEvent.newBuilder().setEventId("_DESelf_TaskEnd").setDuration(dcTask.getDuration())
                            .addAllDcPairList(taskList).build()
                    , roleInfo);
        } else {
            System.err.println("ERROR call 'taskComplete' api failed,cause not init");
        }
    }

    /**
     * 任务或者关卡失败
     *
     * @param userInfo 账号信息
     * @param dcTask   任务信息
     * @param roleInfo 角色信息
     */
    public final void taskFail(DCServerSync.DCMessage.DCUserInfo userInfo, DCTask dcTask, DCServerSync.DCMessage.DCRoleInfo roleInfo) {
        if (isAgentInit) {
            // taskId, taskType, result=0, reason
            List<DCPair> taskList = new ArrayList<>();
            taskList.add(DCPair.newBuilder().setKey("taskId").setValue(dcTask.getTaskId()).build());
            // Everything matches taskComplete except result "0" and the extra reason.
            taskList.add(DCPair.newBuilder().setKey("taskType").setValue(dcTask.getTaskType().val() + "").build());
            taskList.add(DCPair.newBuilder().setKey("result").setValue("0").build());
            // Protobuf builders throw NullPointerException when given a null string. A task with
            // no fail reason set, if its getter returns null, makes this call throw.
            taskList.add(DCPair.newBuilder().setKey("reason").setValue(dcTask.getFailReason()).build());
            cachePool.addEvent(userInfo
                    , DCEvent.newBuilder().setEventId("_DESelf_TaskEnd").setDuration(dcTask.getDuration())
                            .addAllDcPairList(taskList).build()
                    , roleInfo);
        } else {
            System.err.println("ERROR call 'taskFail' api failed,cause not init");
        }
    }

    /**
     * 添加标签
     *
     * @param userInfo 账号信息
     * @param roleInfo 角色信息
     * @param tag      类别
     * @param subTag   标签
     */
    public final void addTag(DCServerSync.DCMessage.DCUserInfo userInfo, DCRoleInfo roleInfo, String tag, String subTag) {
        if (isAgentInit) {

            List<DCPair> tagList = new ArrayList<>();
            // addTag and removeTag build the same tag, subTag and startTime pairs with duration 0.
            // Only the event id tells the two apart.
            tagList.add(DCPair.newBuilder().setKey("tag").setValue(tag).build());
            tagList.add(DCPair.newBuilder().setKey("subTag").setValue(subTag).build());
            // startTime is the moment of the call in seconds, not a time passed in by the caller.
            tagList.add(DCPair.newBuilder().setKey("startTime").setValue(getCurrentTime() + "").build());
            cachePool.addEvent(userInfo
                    , DCEvent.newBuilder().setEventId("_DESelf_addTag").setDuration(0)
                            .addAllDcPairList(tagList).build()
                    , roleInfo);
        } else {
            System.err.println("ERROR call 'addTag' api failed,cause not init");
        }
    }

    /**
     * 移除标签
     *
     * @param userInfo 账号信息
     * @param roleInfo 角色信息
     * @param tag      类别
     * @param subTag   标签
     */
    public final void removeTag(DCServerSync.DCMessage.DCUserInfo userInfo, DCRoleInfo roleInfo, String tag, String subTag) {
        if (isAgentInit) {

            List<DCPair> tagList = new ArrayList<>();
            // Same as addTag. The removal time is recorded under the key startTime as well.
            tagList.add(DCPair.newBuilder().setKey("tag").setValue(tag).build());
            tagList.add(DCPair.newBuilder().setKey("subTag").setValue(subTag).build());
            tagList.add(DCPair.newBuilder().setKey("startTime").setValue(getCurrentTime() + "").build());
            cachePool.addEvent(userInfo
                    , DCEvent.newBuilder().setEventId("_DESelf_removeTag").setDuration(0)
                            .addAllDcPairList(tagList).build()
                    , roleInfo);
        } else {
            System.err.println("ERROR call 'removeTag' api failed,cause not init");
        }
    }

    /**
     * 事件
     *
     * @param dcUserInfo  账号信息
     * @param eventId     事件id
     * @param labelMap    标签
     * @param duration    时长
     * @param dcRoleInfo  角色信息
     */
    public final void onEvent(DCServerSync.DCMessage.DCUserInfo dcUserInfo, String eventId, Map<String, String> labelMap, int duration, DCServerSync.DCMessage.DCRoleInfo dcRoleInfo) {
        if (isAgentInit) {
            List<DCPair> dcPairList = new ArrayList<>();
            // If labelMap is null, the event is sent with no pairs. Otherwise the pairs follow the
            // map's iteration order, and a null key or value makes the protobuf builder throw.
            if (labelMap != null) {
                for (Map.Entry<String, String> entry : labelMap.entrySet()) {
                    dcPairList.add(DCPair.newBuilder().setKey(entry.getKey()).setValue(entry.getValue()).build());
                }
            }
            // eventId and duration are passed through unchanged, so the caller's own ids are not
            // checked against the reserved _DESelf_ ids used above.
            cachePool.addEvent(dcUserInfo
                    , DCEvent.newBuilder().setEventId(eventId).setDuration(duration).addAllDcPairList(dcPairList).build()
                    , dcRoleInfo);
        } else {
            System.err.println("ERROR call 'onEvent' api failed,cause not init");
        }
    }

    /**
     * @return 当前时间戳(秒)
     */
    private static final int getCurrentTime() {
        // Milliseconds are divided by 1000 before the cast, which drops the fraction. For example,
        // 1234567 ms becomes 1234 s.
        return (int) (System.currentTimeMillis() / 1000);
    }
}
