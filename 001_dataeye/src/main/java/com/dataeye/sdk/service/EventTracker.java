/*
 * Turns custom events into EventMessage records and stores them in the agenda table through
 * EventStorage. The onEvent family builds and saves a message at once. Timed events take two steps
 * keyed by DC_Event_<eventId>_<label>: reportEvent parks an encoded message with its start time in
 * PrefsStore, and reportEventLabel later reads it back, merges the parameters, keeps the original
 * start time, saves it and removes the stored entry. Saving goes through
 * EventStorage.getInstance(), so EventStorage.init must have run first.
 */
package com.dataeye.sdk.service;

import android.text.TextUtils;
import android.util.Log;

import com.dataeye.message.EventMessage;
import com.dataeye.codec.Base64Codec;
import com.dataeye.serial.ProtoReader;
import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.core.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义事件数据上报跟踪类
 */
public class EventTracker {

    /**
     * 数据记录
     */
    private static void recordEvent(String eventId, Integer eventCount, Long eventDuration, Map eventParams) {

        // Null or empty ids are rejected with a warning and nothing is stored.
        if (TextUtils.isEmpty(eventId)) {
            DebugLog.warn("Invoke DCEvent.onEvent() fail , eventId is null !");
            return;
        }

        // 构造事件数据
        EventMessage eventMessage = new EventMessage();
        eventMessage.eventId = CommonUtils.sanitizeId(eventId);
        eventMessage.startTime = CommonUtils.getCurrentTime();
        eventMessage.sendTime = CommonUtils.getCurrentTime();

        HashMap systemParams = new HashMap();

        // When no map is given a fresh one is used; otherwise the caller's own map receives the
        // _DES_ keys.
        if (eventParams == null) {
            eventParams = systemParams;
        }

        // Count and duration are stored as strings only when positive; onEvent and
        // onEventWithParams pass 0 for both, which leaves out both keys and logs both error lines.
        if (eventCount > 0) {
            eventParams.put("_DES_Count", eventCount.toString());
        } else {
            DebugLog.error("Invoke Event msg, count < 0 ");
        }
        if (eventDuration > 0) {
            eventParams.put("_DES_Duration", eventDuration.toString());
        } else {
            DebugLog.error("Invoke Event msg, duration < 0 ");
        }

        eventMessage.params = eventParams;

        DebugLog.error("EventHelper eventId:" + eventMessage.eventId + "; event:" + eventMessage.params.toString());
        DebugLog.error("SdkFactory.getContext():" + SdkConfig.getContext());

        EventStorage.getInstance().saveAgenda(SdkConfig.getContext(), eventMessage);

    }

    /**
     * 数据持久化
     */
    public static void reportEvent(String eventId, Map eventArguments, String label) {

        EventMessage eventMessage = new EventMessage();
        eventMessage.eventId = CommonUtils.sanitizeId(eventId);
        eventMessage.params = eventArguments;
        eventMessage.startTime = CommonUtils.getCurrentTime();

        String prefrenceKey = "DC_Event_" + eventMessage.eventId + "_" + CommonUtils.sanitizeId(label);
        String eventBase64 = Base64Codec.encode(eventMessage.toByteArray());

        // Overwrites any earlier entry with the same key, so a second reportEvent before
        // reportEventLabel restarts the timing.
        PrefsStore.putString(SdkConfig.getContext(), prefrenceKey, eventBase64);

        // Only caller-facing events are echoed to logcat; ids with the internal _DESelf_ prefix
        // are skipped.
        if (!TextUtils.isEmpty(eventId) && !eventId.startsWith("_DESelf_") && SdkConfig.initialized) {
            Log.d("onEntry", "DC_Event_" + eventMessage.eventId + "_" + CommonUtils.sanitizeId(label));
        }
    }

    /**
     * 数据计算上报
     */
    public static void reportEventLabel(String eventId, String label) {

        EventMessage eventMessage = new EventMessage();
        eventMessage.eventId = CommonUtils.sanitizeId(eventId);
        // This must match the key reportEvent built from the same eventId and label, or nothing is
        // found.
        String prefrenceKey = "DC_Event_" + eventMessage.eventId + "_" + CommonUtils.sanitizeId(label);

        sendStoredEvent(prefrenceKey, eventMessage);

        if (!TextUtils.isEmpty(eventId) && !eventId.startsWith("_DESelf_") && SdkConfig.initialized) {
            Log.d("onEntry", "DC_Event_" + eventMessage.eventId + "_" + CommonUtils.sanitizeId(label));

        }
    }

    /**
     * 上报之前确保事件状态正常
     */
    public static void sendStoredEvent(String prefrenceKey, EventMessage eventMessage) {

        String s = PrefsStore.getString(SdkConfig.getContext(), prefrenceKey, "");

        // With no stored start for this key the event is dropped without saving.
        if (TextUtils.isEmpty(s))
            return;

        EventMessage perEvent = new EventMessage();
        try {
            perEvent.readFrom(new ProtoReader(Base64Codec.decode(s)));

            // With a non-positive stored start time the message is still saved, but without the
            // merged params or copied times.
            if (perEvent.startTime > 0) {
                if (perEvent.params != null || eventMessage.params != null) {
                    HashMap<String, String> eventParams = new HashMap<>();
                    if (perEvent.params != null)
                        eventParams.putAll(perEvent.params);
                    if (eventMessage.params != null)
                        eventParams.putAll(eventMessage.params);
                    eventMessage.params = eventParams;
                }
                eventMessage.startTime = perEvent.startTime;
                eventMessage.sendTime = CommonUtils.getCurrentTime();
            }

            EventStorage.getInstance().saveAgenda(SdkConfig.getContext(), eventMessage);
            // The key is removed only after the save call returns; if decoding or saving throws,
            // the entry stays and the error is swallowed.
            PrefsStore.removeKey(SdkConfig.getContext(), prefrenceKey);

        } catch (Throwable t) {
        }
    }


    /**
     * 记录事件
     *
     * @param eventId 事件id
     */
    public static void onEvent(String eventId) {
        recordEvent(eventId, 0, 0L, null);
    }

    /**
     * 记录事件，带有参数Map
     *
     * @param eventId    事件id
     * @param params     接收参数
     */
    public static void onEventWithParams(String eventId, Map params) {
        recordEvent(eventId, 0, 0L, params);
    }

    /**
     * 记录事件次数
     *
     * @param eventId  事件id
     * @param eventNum 接收参数
     */
    public static void onEventCount(String eventId, int eventNum) {
        recordEvent(eventId, eventNum, 0L, null);
    }

    /**
     * 记录事件耗时
     *
     * @param eventId    事件id
     * @param costMillis 接收参数
     */
    public static void onEventDuration(String eventId, long costMillis) {
        recordEvent(eventId, 0, costMillis, null);
    }
}
