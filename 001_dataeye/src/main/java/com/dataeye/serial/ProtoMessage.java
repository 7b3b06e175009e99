/*
 * Base for self-serializing messages: subclasses write their fields to a TaggedWriter, and
 * toByteArray returns those bytes.
 */
package com.dataeye.serial;

import java.io.Serializable;

public abstract class ProtoMessage implements Serializable {

	protected abstract void writeTo(TaggedWriter writer);

	protected abstract void readFrom(ProtoReader reader);

	public byte[] toByteArray() {
		TaggedWriter writer = new TaggedWriter();
		this.writeTo(writer);
		return writer.toByteArray();
	}
}
