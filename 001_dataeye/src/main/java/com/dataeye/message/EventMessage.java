/*
 * Holds one event and moves it through the tagged format. writeTo puts the id, the params and two
 * times under tags 0 to 3 and leaves out a null id or null params. readFrom takes them back,
 * giving "", null or 0 for an absent field.
 */
package com.dataeye.message;

import com.dataeye.serial.ProtoMessage;
import com.dataeye.serial.ProtoReader;
import com.dataeye.serial.TaggedWriter;

import java.util.Map;

/**
 * One event: its id, its params and its times in seconds.
 */
public class EventMessage extends ProtoMessage {

	public String eventId = "";
	public Map<String, String> params = null;
	public int startTime = 0;
	public int sendTime = 0;

	@Override
	protected void writeTo(TaggedWriter writer) {
		if (eventId != null) {
			writer.writeString(eventId, 0);
		}
		if (params != null) {
			writer.writeMap(params, 1);
		}
		writer.writeInt(startTime, 2);
		writer.writeInt(sendTime, 3);
	}

	@Override
	public void readFrom(ProtoReader reader) {
		// Reads go in rising tag order because ProtoReader only skips forward: once it passes a
		// later tag, it treats the field as missing.
		eventId = reader.readString(0, "");
		params = reader.readStringMap(1);
		startTime = reader.readInt(2, 0);
		sendTime = reader.readInt(3, 0);
	}
}
