package com.dataeye.message;

import com.dataeye.serial.ProtoMessage;
import com.dataeye.serial.ProtoReader;
import com.dataeye.serial.TaggedWriter;

/**
 * A message of two text values.
 */
public class MessageBase extends ProtoMessage {

	public String value1 = "";
	public String value2 = "";

	@Override
	protected void writeTo(TaggedWriter writer) {
		if (value1 != null) {
			writer.writeString(value1, 0);
		}
		if (value2 != null) {
			writer.writeString(value2, 1);
		}
	}

	@Override
	public void readFrom(ProtoReader reader) {
		value1 = reader.readString(0, "");
		value2 = reader.readString(1, "");
	}
}
