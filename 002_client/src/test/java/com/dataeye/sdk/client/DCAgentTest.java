/*
 * End-to-end tests of DCAgent against an in-process Collector. Each test gets a fresh collector, a
 * temporary base directory and an appid equal to its method name, so waits match only batches
 * carrying that appid. start sets the base configuration and fetches the agent, which tearDown
 * stops. Helpers wait for a matching DCSync inside such a batch and flatten an event's key-value
 * pairs into a map. The tests cover configuration checks, every record type's fields, upload
 * statistics, history files kept after failed posts and their retry and trimming, the heartbeat,
 * and flushing on stopAll.
 */
package com.dataeye.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dataeye.sdk.client.domain.DCCoin;
import com.dataeye.sdk.client.domain.DCItem;
import com.dataeye.sdk.client.domain.DCLevelUp;
import com.dataeye.sdk.client.domain.DCTask;
import com.dataeye.sdk.client.domain.TaskType;
import com.dataeye.sdk.client.logger.Util;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCEvent;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCOSS;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCOnline;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCPair;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCPay;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCRoleInfo;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCStatus;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCSync;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCSyncList;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCUserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;

public class DCAgentTest {
    /**
     * Upper bound for each wait on the collector or on files; a passing test returns as soon as
     * the awaited item shows up.
     */
    private static final long WAIT_MS = 10000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public TestName name = new TestName();

    private Collector collector;
    private String baseDir;
    private String appid;
    private DCAgent agent;
    /**
     * Fixed user and role sent with records; assertions check fields such as account u42, platform
     * 3 and role name knight.
     */
    private final DCUserInfo user = DCUserInfo.newBuilder().setAccountId("u42").setPlatform(3).build();
    private final DCRoleInfo role = DCRoleInfo.newBuilder().setRoleId("r1").setRoleName("knight").setRoleLevel(7).build();

    @Before
    public void setUp() throws Exception {
        // Created first, so its collector system property is set before start runs.
        collector = new Collector();
        baseDir = new File(tmp.getRoot(), "serversdk").getPath();
        // Using the method name gives each test its own history directory under baseDir and its
        // own appid to filter batches by.
        appid = name.getMethodName();
    }

    @After
    public void tearDown() {
        // agent is null when a test never started one or has already stopped everything with
        // stopAll.
        if (agent != null) {
            agent.stop();
        }
        collector.stop();
    }

    /**
     * Sets server name game-1, the temporary base dir and the log and data file caps, then gets
     * this test's agent; keeping it in the field lets tearDown stop it.
     */
    private DCAgent start(int logFileNum, int dataFileNum) {
        DCAgent.setBaseConf("game-1", baseDir, logFileNum, dataFileNum);
        agent = DCAgent.getInstance(appid);
        return agent;
    }

    private DCSync awaitSync(Predicate<DCSync> match) throws InterruptedException {
        // The predicate is applied once to find the batch and again to pick the matching DCSync
        // out of it.
        DCSyncList batch = Collector.await(collector.batches,
                b -> b.getAppid().equals(appid) && b.getDCSyncListList().stream().anyMatch(match), WAIT_MS);
        return batch.getDCSyncListList().stream().filter(match).findFirst().get();
    }

    private DCSync awaitEvent(String eventId) throws InterruptedException {
        // Only a DCSync's first event is checked, so a second event such as _DESelf_Coin_Num is
        // reached through its DCSync instead.
        return awaitSync(s -> s.getDCEventCount() > 0 && s.getDCEvent(0).getEventId().equals(eventId));
    }

    private static Map<String, String> pairs(DCEvent event) {
        // Collectors.toMap throws IllegalStateException if an event carries the same key twice.
        return event.getDcPairListList().stream().collect(Collectors.toMap(DCPair::getKey, DCPair::getValue));
    }

    private File hisDir() {
        // History files of this agent live in baseDir/appid, as the first test asserts.
        return new File(baseDir, appid);
    }

    @Test
    public void setBaseConfThenGetInstanceStartsThePool() throws Exception {
        DCAgent first = start(3, 5);
        assertTrue(hisDir().isDirectory());
        // A second getInstance with the same appid must return the very same agent.
        assertSame(first, DCAgent.getInstance(appid));
        // the four threads log their start, and the upload thread its first pass
        File[] logs = new File(baseDir).listFiles((d, n) -> n.endsWith(".log"));
        // LoggerFactory names files by logger and day, so all startup lines are expected in a
        // single .log file.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains(appid + " heart beat thread start"));
        // Info items are expected to show their level followed by a tab.
        assertTrue(log, log.contains("INFO\t"));
    }

    @Test
    public void setBaseConfRefusesAnEmptyDirAndDefaultsZeroCounts() throws Exception {
        // setBaseConf takes the empty dir without throwing; the failure appears at getInstance,
        // whose message names setBaseConf().
        DCAgent.setBaseConf("game-1", "", 3, 5);
        try {
            DCAgent.getInstance(appid);
            fail("getInstance before a good setBaseConf");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("setBaseConf() first"));
        }
        // a count of 0 keeps 15 log files: 20 old ones are trimmed to 15
        File dir = new File(baseDir);
        dir.mkdir();
        for (int i = 0; i < 20; i++) {
            // Days 10 to 29, each one second newer than the last, so the trim removes them in the
            // order of i.
            File old = new File(dir, "dataeyelog.2020-01-" + (10 + i) + ".log");
            old.createNewFile();
            old.setLastModified(1_600_000_000_000L + i * 1000L);
        }
        // Counts of 0 fall back to the defaults; the oldest modification times go first, so day 10
        // is removed and day 29 kept.
        start(0, 0);
        File[] logs = dir.listFiles((d, n) -> n.endsWith(".log"));
        assertEquals(15, logs.length);
        assertFalse(new File(dir, "dataeyelog.2020-01-10.log").exists());
        assertTrue(new File(dir, "dataeyelog.2020-01-29.log").exists());
    }

    @Test
    public void actAndRegSendUserInfoWithDCReg() throws Exception {
        // act and reg are expected as separate DCSyncs with DCReg: the act one has actTime and no
        // regTime, the reg one has regTime.
        start(3, 5).act(user, 1700000000);
        agent.reg(user, 1700000100);
        DCSync act = awaitSync(s -> s.hasDCReg() && s.getDCReg().getActTime() == 1700000000);
        assertEquals("u42", act.getUserInfo().getAccountId());
        assertFalse(act.getDCReg().hasRegTime());
        DCSync reg = awaitSync(s -> s.hasDCReg() && s.getDCReg().getRegTime() == 1700000100);
        assertEquals(3, reg.getUserInfo().getPlatform());
    }

    @Test
    public void onlineAndPaySendTheirRecordsWithRoleWhenGiven() throws Exception {
        // online is given a role and pay is given null, so only the online DCSync carries
        // DCRoleInfo.
        start(3, 5).online(user, DCOnline.newBuilder().setLoginTime(100).setOnlineTime(60).build(), role);
        agent.pay(user, DCPay.newBuilder().setCurrencyAmount(6.0).setCurrencyType("CNY").setOrderId("o-1").build(), null);
        DCSync online = awaitSync(s -> s.getDCOnlineCount() == 1);
        assertEquals(60, online.getDCOnline(0).getOnlineTime());
        assertEquals("knight", online.getDCRoleInfo().getRoleName());
        DCSync pay = awaitSync(s -> s.getDCPayCount() == 1);
        assertEquals("o-1", pay.getDCPay(0).getOrderId());
        assertFalse(pay.hasDCRoleInfo());
    }

    @Test
    public void coinGainAndLostSendTheChangeAndTheBalance() throws Exception {
        // Each coin change sends two events in one DCSync: the change with id, num and coinType,
        // then _DESelf_Coin_Num with the balance as total and a seq key.
        start(3, 5).coinGain(user, DCCoin.newBuilder().type("quest").coinNum(30).totalCoin(130).coinType("gold").build(), role);
        agent.coinLost(user, DCCoin.newBuilder().type("shop").coinNum(20).totalCoin(110).coinType("gold").build(), role);
        DCSync gain = awaitEvent("_DESelf_Coin_Gain");
        assertEquals(2, gain.getDCEventCount());
        // A TreeMap sorts the keys so the pairs compare as one string whatever order they were
        // sent in.
        assertEquals("{coinType=gold, id=quest, num=30}", new java.util.TreeMap<>(pairs(gain.getDCEvent(0))).toString());
        assertEquals("_DESelf_Coin_Num", gain.getDCEvent(1).getEventId());
        assertEquals("130", pairs(gain.getDCEvent(1)).get("total"));
        assertTrue(pairs(gain.getDCEvent(1)).containsKey("seq"));
        DCSync lost = awaitEvent("_DESelf_Coin_Lost");
        assertEquals("20", pairs(lost.getDCEvent(0)).get("num"));
        assertEquals("110", pairs(lost.getDCEvent(1)).get("total"));
    }

    @Test
    public void eachGameEventIsSentWithItsPairs() throws Exception {
        start(3, 5).levelUp(user, DCLevelUp.newBuilder().startLevel(1).endLevel(2).spendTimeInLevel(300).build(), role);
        DCItem item = DCItem.newBuilder().itemId("sword").itemType("weapon").itemCnt(1).coinNum(50)
                .coinType("gold").reason("drop").build();
        agent.itemBuy(user, item, role);
        agent.itemGet(user, item, role);
        agent.itemUse(user, item, role);
        DCTask task = DCTask.newBuilder().taskId("t1").taskType(TaskType.MainLine).duration(90).failReason("died").build();
        agent.taskComplete(user, task, role);
        agent.taskFail(user, task, role);
        agent.addTag(user, role, "vip", "gold");
        agent.removeTag(user, role, "vip", "silver");
        // A custom event with a one-entry map, duration 12 and no role.
        agent.onEvent(user, "boss_kill", Collections.singletonMap("boss", "dragon"), 12, null);

        assertEquals("2", pairs(awaitEvent("_DESelf_Level").getDCEvent(0)).get("endLevel"));
        Map<String, String> buy = pairs(awaitEvent("_DESelf_ItemBuy").getDCEvent(0));
        assertEquals("50", buy.get("virtualCurrency"));
        assertEquals("gold", buy.get("currencyType"));
        assertEquals("drop", pairs(awaitEvent("_DESelf_ItemGet").getDCEvent(0)).get("reason"));
        assertEquals("1", pairs(awaitEvent("_DESelf_ItemUse").getDCEvent(0)).get("itemCnt"));
        // Task events are told apart by their result pair, 1 for taskComplete and 0 for taskFail;
        // the null check comes first because other events have no result pair.
        DCEvent done = awaitSync(s -> s.getDCEventCount() > 0 && pairs(s.getDCEvent(0)).get("result") != null
                && pairs(s.getDCEvent(0)).get("result").equals("1")).getDCEvent(0);
        assertEquals("_DESelf_TaskEnd", done.getEventId());
        assertEquals(90, done.getDuration());
        // MainLine is sent as taskType 2, as val() shows in the last test; failReason is left out
        // of a completed task's pairs.
        assertEquals("2", pairs(done).get("taskType"));
        assertFalse(pairs(done).containsKey("reason"));
        Map<String, String> failed = pairs(awaitSync(s -> s.getDCEventCount() > 0
                && "0".equals(pairs(s.getDCEvent(0)).get("result"))).getDCEvent(0));
        assertEquals("died", failed.get("reason"));
        assertEquals("gold", pairs(awaitEvent("_DESelf_addTag").getDCEvent(0)).get("subTag"));
        assertEquals("silver", pairs(awaitEvent("_DESelf_removeTag").getDCEvent(0)).get("subTag"));
        DCSync custom = awaitEvent("boss_kill");
        assertEquals(12, custom.getDCEvent(0).getDuration());
        assertEquals("dragon", pairs(custom.getDCEvent(0)).get("boss"));
        assertFalse(custom.hasDCRoleInfo());
    }

    @Test
    public void uploadSendsOneBatchAndItsStatisticsRideOnTheNext() throws Exception {
        // Both events are expected in the first batch for this appid, which carries no DCOSS
        // because nothing was uploaded before it.
        start(3, 5).onEvent(user, "first", null, 0, null);
        agent.onEvent(user, "second", null, 0, null);
        DCSyncList batch = Collector.await(collector.batches, b -> b.getAppid().equals(appid), WAIT_MS);
        assertEquals(2, batch.getDCSyncListCount());
        // The SDK version string and the configured server name are stamped on every batch.
        assertEquals("1010002", batch.getSdkVersion());
        assertEquals("game-1", batch.getServerName());
        assertTrue(batch.hasServerIp());
        assertEquals(0, batch.getDCOSSCount());

        agent.onEvent(user, "third", null, 0, null);
        DCSyncList next = Collector.await(collector.batches,
                b -> b.getAppid().equals(appid) && b.getDCSyncList(0).getDCEvent(0).getEventId().equals("third"), WAIT_MS);
        // The next batch carries the statistics of the previous upload: one success, two items,
        // and totalBytes equal to the sum of the two DCSyncs' serialized sizes.
        DCOSS oss = next.getDCOSS(0);
        assertEquals(1, oss.getSucc());
        assertEquals(2, oss.getItemCnt());
        assertEquals(batch.getDCSyncList(0).getSerializedSize() + batch.getDCSyncList(1).getSerializedSize(),
                oss.getTotalBytes());
    }

    @Test
    public void aFailedPostIsKeptAsHistoryAndItsStatisticsRideOnTheNextBatch() throws Exception {
        // With status 500 the collector drops sync bodies, so the batch has to stay on disk as a
        // history file.
        collector.status = 500;
        start(3, 5).onEvent(user, "lost", null, 0, null);
        long end = System.currentTimeMillis() + WAIT_MS;
        File[] saved = new File[0];
        // Polls every 100 ms until a history file shows up or WAIT_MS passes.
        while (saved.length == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            saved = hisDir().listFiles();
        }
        assertEquals(1, saved.length);
        // History file names are getDateAllInfo timestamps, so parsing one gives a positive time
        // where any other name would give 0.
        assertTrue(Util.getFullDateInteval(saved[0].getName()) > 0);
        // The file holds the DCSyncList bytes as they were posted.
        DCSyncList kept = DCSyncList.parseFrom(Files.readAllBytes(saved[0].toPath()));
        assertEquals("lost", kept.getDCSyncList(0).getDCEvent(0).getEventId());

        collector.status = 200;
        agent.onEvent(user, "after", null, 0, null);
        // The first batch accepted for this appid is expected to report one failure, with
        // exception text that includes the status 500.
        DCOSS oss = Collector.await(collector.batches, b -> b.getAppid().equals(appid), WAIT_MS).getDCOSS(0);
        assertEquals(1, oss.getFail());
        assertTrue(oss.getException(), oss.getException().contains("500"));
    }

    @Test
    public void theRetryThreadPostsEachHistoryFileAndDeletesIt() throws Exception {
        // Parent first, since File.mkdir creates one level only; the file is named for a time one
        // minute ago.
        hisDir().getParentFile().mkdir();
        hisDir().mkdir();
        File saved = new File(hisDir(), Util.getDateAllInfo(System.currentTimeMillis() - 60000));
        DCSyncList old = DCSyncList.newBuilder().setAppid(appid)
                .addDCSyncList(DCSync.newBuilder().setUserInfo(user)).build();
        Files.write(saved.toPath(), old.toByteArray());

        start(3, 5);
        // The history file is posted as read, so the collector sees its user u42.
        assertEquals("u42", Collector.await(collector.batches, b -> b.getAppid().equals(appid), WAIT_MS)
                .getDCSyncList(0).getUserInfo().getAccountId());
        long end = System.currentTimeMillis() + WAIT_MS;
        // The retry thread is expected to delete the file once its post succeeds.
        while (saved.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(saved.exists());
    }

    @Test
    public void theClearThreadKeepsTheNewestDataFiles() throws Exception {
        // Posts fail, so retries never remove files and only the trim to the data cap of 2 can
        // lower the count.
        collector.status = 500;
        hisDir().getParentFile().mkdir();
        hisDir().mkdir();
        long now = System.currentTimeMillis();
        // names are written out of order: the trim goes by the time each name stands for
        long[] times = {now - 1000, now - 4000, now - 2000, now - 3000};
        for (long t : times) {
            Files.write(new File(hisDir(), Util.getDateAllInfo(t)).toPath(), new byte[]{1});
        }
        start(3, 2);
        long end = System.currentTimeMillis() + WAIT_MS;
        while (hisDir().list().length > 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // The two newest by name-time, now-1000 and now-2000, survive even though now-2000 was
        // written third.
        assertTrue(new File(hisDir(), Util.getDateAllInfo(now - 1000)).exists());
        assertTrue(new File(hisDir(), Util.getDateAllInfo(now - 2000)).exists());
        assertEquals(2, hisDir().list().length);
    }

    @Test
    public void theHeartbeatPostsTheServersStatus() throws Exception {
        start(3, 5);
        // The heartbeat is expected to carry the appid, SDK version, server name and an OS version
        // that includes os.name.
        DCStatus status = Collector.await(collector.heartbeats, s -> s.getAppid().equals(appid), WAIT_MS);
        assertEquals("1010002", status.getSdkVersion());
        assertEquals("game-1", status.getServerName());
        assertTrue(status.getOsVersion().contains(System.getProperty("os.name")));
    }

    @Test
    public void stopAllFlushesWhatIsQueued() throws Exception {
        start(3, 5);
        // past the upload thread's first pass, so the event waits for its 3 s sleep
        Collector.await(collector.heartbeats, s -> s.getAppid().equals(appid), WAIT_MS);
        // Extra margin so the upload thread is asleep when the event is queued.
        Thread.sleep(500);
        agent.onEvent(user, "last", new HashMap<>(), 0, null);
        // Must arrive in under 2.5 s, less than the 3 s upload sleep, so the post comes from the
        // flush in stopAll rather than a regular pass.
        long before = System.currentTimeMillis();
        DCAgent.stopAll();
        // Cleared so tearDown does not stop the agent a second time.
        agent = null;
        awaitEvent("last");
        assertTrue(System.currentTimeMillis() - before < 2500);
    }

    @Test
    public void typeIdsMapToTaskTypesAndUnknownToOther() {
        // Ids map to their types, with 0 and 99 falling back to Other; id 6 only has to map to
        // some type.
        assertSame(TaskType.GuideLine, TaskType.typeId2Type(1));
        assertSame(TaskType.Activity, TaskType.typeId2Type(5));
        assertSame(TaskType.Other, TaskType.typeId2Type(0));
        assertSame(TaskType.Other, TaskType.typeId2Type(99));
        assertEquals(2, TaskType.MainLine.val());
        assertNotNull(TaskType.typeId2Type(6));
    }
}
