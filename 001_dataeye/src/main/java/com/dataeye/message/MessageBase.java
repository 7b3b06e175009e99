/*
 * Pairs a resource location id under tag 0 with a resource id under tag 1. Either is left out when
 * null and read back as "" when absent.
 */
package com.dataeye.message;

import com.dataeye.serial.ProtoMessage;
import com.dataeye.serial.ProtoReader;
import com.dataeye.serial.TaggedWriter;

/**
 * A message of a resource location id and a resource id.
 */
public class MessageBase extends ProtoMessage {

	public String rlId = "";
	public String resId = "";

	@Override
	protected void writeTo(TaggedWriter writer) {
		if (rlId != null) {
			writer.writeString(rlId, 0);
		}
		if (resId != null) {
			writer.writeString(resId, 1);
		}
	}

	@Override
	public void readFrom(ProtoReader reader) {
		rlId = reader.readString(0, "");
		resId = reader.readString(1, "");
	}
}
