/*
 * Round-trips messages through TaggedWriter and ProtoReader to check the wire format in both
 * directions. The first test writes a HistoryMessage with mixed parameter types and edge values
 * and reads it back. The second writes data in shapes HistoryMessage and EventMessage do not
 * expect, and checks that these are skipped without losing the fields around them.
 */
package com.dataeye.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dataeye.message.EventMessage;
import com.dataeye.message.HistoryMessage;
import com.dataeye.serial.ProtoMessage;
import com.dataeye.serial.ProtoReader;
import com.dataeye.serial.TaggedWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * ProtoReader reads what TaggedWriter writes.
 */
public class ProtoReaderTest {

    @Test
    public void aHistoryMessageReadsBackAsItWasWritten() {
        EventMessage event = new EventMessage();
        // A non-ASCII character followed by 300 x's, so the id is long and holds multi-byte
        // characters.
        event.eventId = "ß-level-" + new String(new char[300]).replace('\0', 'x');
        Map<String, Object> params = new HashMap<>();
        // The int, float, long and zero values all read back as strings, and the null value reads
        // back absent.
        params.put("count", 70000);
        params.put("ratio", 0.5f);
        params.put("big", 5_000_000_000L);
        params.put("zero", 0);
        params.put("missing", null);
        event.params = (Map) params;
        event.startTime = 1700000000;
        // A negative time checks that signed values survive the trip.
        event.sendTime = -3;
        HistoryMessage history = new HistoryMessage();
        history.appId = "app";
        // uid is written as empty; channel is never set and reads back as the empty default.
        history.uid = "";
        history.extras = new HashMap<>();
        history.extras.put("tz", "8");
        // The second event is empty, and its params read back as null rather than as an empty map.
        history.events = new ArrayList<>(Arrays.asList(event, new EventMessage()));

        HistoryMessage read = new HistoryMessage();
        read.readFrom(new ProtoReader(history.toByteArray()));
        assertEquals("app", read.appId);
        assertEquals("", read.channel);
        assertEquals("8", read.extras.get("tz"));
        assertEquals(2, read.events.size());
        EventMessage first = read.events.get(0);
        assertEquals(event.eventId, first.eventId);
        assertEquals("70000", first.params.get("count"));
        assertEquals("0.5", first.params.get("ratio"));
        assertEquals("5000000000", first.params.get("big"));
        assertEquals("0", first.params.get("zero"));
        assertNull(first.params.get("missing"));
        assertEquals(1700000000, first.startTime);
        assertEquals(-3, first.sendTime);
        assertNull(read.events.get(1).params);
    }

    /** A message from a newer writer: fields this reader does not know are skipped. */
    static class Newer extends ProtoMessage {
        @Override
        protected void writeTo(TaggedWriter writer) {
            // EventMessage reads tag 0 as eventId and tag 2 as startTime; tags 4, 5, 6 and 20
            // carry types it must skip.
            writer.writeString("evt", 0);
            writer.writeInt(42, 2);
            writer.writeIntArray(new int[] { 1, 2 }, 4);
            writer.writeByteArray(new byte[] { 9, 8 }, 5);
            writer.writeStruct(new EventMessage(), 6);
            writer.writeLong(7L, 20);
        }

        /**
         * Nothing to read; this class is only ever written.
         */
        @Override
        protected void readFrom(ProtoReader reader) {
        }
    }

    @Test
    public void unknownFieldsAndLargeTagsAreSkipped() {
        TaggedWriter newer = new TaggedWriter();
        newer.writeString("app", 0);
        // Two Newer messages are written as HistoryMessage's event list at tag 6; the appId at tag
        // 0 must still be read.
        newer.writeCollection(Arrays.asList(new Newer(), new Newer()), 6);
        HistoryMessage history = new HistoryMessage();
        history.readFrom(new ProtoReader(newer.toByteArray()));
        assertEquals("app", history.appId);
        // No extras were written, so extras stays null.
        assertNull(history.extras);
        assertEquals(2, history.events.size());
        EventMessage read = history.events.get(1);
        assertEquals("evt", read.eventId);
        assertNull(read.params);
        assertEquals(42, read.startTime);
        assertEquals(0, read.sendTime);

        TaggedWriter writer = new TaggedWriter();
        // A collection at tag 0 and a struct at tag 1 come before the long at tag 30, so reading
        // tag 30 means skipping both first.
        writer.writeCollection(Arrays.asList(new Newer().toByteArray().length), 0);
        writer.writeStruct(new Newer(), 1);
        writer.writeLong(123456789012L, 30);
        ProtoReader reader = new ProtoReader(writer.toByteArray());
        // A long field read as a string comes back in decimal.
        assertEquals("123456789012", reader.readString(30, ""));
    }
}
