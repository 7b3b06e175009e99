/*
 * Carries one upload. It has five text fields of app and user under tags 0 to 4, a map of extras
 * under tag 5 and the list of EventMessage under tag 6. writeTo leaves out any null field, and
 * readFrom reads the fields back in tag order, with "" for missing text and null for missing
 * extras or events.
 */
package com.dataeye.message;

import com.dataeye.serial.ProtoMessage;
import com.dataeye.serial.ProtoReader;
import com.dataeye.serial.TaggedWriter;

import java.util.List;
import java.util.Map;

/**
 * One upload: the app, the device extras and the events.
 */
public class HistoryMessage extends ProtoMessage {

	public String appId = "";
	public String channel = "";
	public String appVersion = "";
	public String sdkVersion = "";
	public String uid = "";
	public Map<String, String> extras = null;
	public List<EventMessage> events = null;

	@Override
	protected void writeTo(TaggedWriter writer) {
		writeText(writer, appId, 0);
		writeText(writer, channel, 1);
		writeText(writer, appVersion, 2);
		writeText(writer, sdkVersion, 3);
		writeText(writer, uid, 4);
		if (extras != null) {
			writer.writeMap(extras, 5);
		}
		if (events != null) {
			writer.writeCollection(events, 6);
		}
	}

	/**
	 * A null text is skipped, so the field is absent and the reader gives "" for it.
	 */
	private static void writeText(TaggedWriter writer, String text, int tag) {
		if (text != null) {
			writer.writeString(text, tag);
		}
	}

	@Override
	public void readFrom(ProtoReader reader) {
		appId = reader.readString(0, "");
		channel = reader.readString(1, "");
		appVersion = reader.readString(2, "");
		sdkVersion = reader.readString(3, "");
		uid = reader.readString(4, "");
		extras = reader.readStringMap(5);
		// The factory hands readStructList a fresh EventMessage for each struct in the list, and
		// that object then reads its own fields.
		events = reader.readStructList(6, new ProtoReader.Factory<EventMessage>() {
			@Override
			public EventMessage create() {
				return new EventMessage();
			}
		});
	}
}
