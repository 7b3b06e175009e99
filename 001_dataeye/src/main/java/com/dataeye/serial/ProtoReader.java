package com.dataeye.serial;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what TaggedWriter writes. A message's fields are read in the order of their tags; a field
 * that is missing gives the caller's default.
 */
public class ProtoReader {

	private static final int STRUCT_BEGIN = 10;
	private static final int STRUCT_END = 11;

	private final ByteBuffer buffer;
	protected String charset = "UTF-8";

	public ProtoReader(byte[] data) {
		buffer = ByteBuffer.wrap(data);
	}

	public interface Factory<T extends ProtoMessage> {
		T create();
	}

	// returns {dataType, tag}
	private int[] readHead() {
		// In the head byte, the high four bits are the tag and the low four the data type. Tag 15
		// means the real tag is in the next byte, e.g. 0x26 is tag 2, type 6.
		int b = buffer.get() & 0xff;
		int tag = b >> 4;
		if (tag == 15) {
			tag = buffer.get() & 0xff;
		}
		return new int[] { b & 0x0f, tag };
	}

	/**
	 * Leaves the position as it was, so the caller can decide whether to read or stop.
	 */
	private int[] peekHead() {
		int position = buffer.position();
		int[] head = readHead();
		buffer.position(position);
		return head;
	}

	/**
	 * Skips the fields before the tag; true when the next field has it, false at a later tag or the
	 * struct's end.
	 */
	private boolean skipToTag(int tag) {
		// Tags must rise within a struct. A field past the wanted tag ends the search without
		// being consumed, so a later read can still find it.
		while (buffer.hasRemaining()) {
			int[] head = peekHead();
			if (head[0] == STRUCT_END || head[1] > tag) {
				return false;
			}
			if (head[1] == tag) {
				return true;
			}
			readHead();
			readValue(head[0]);
		}
		return false;
	}

	public int readInt(int tag, int defaultValue) {
		if (!skipToTag(tag)) {
			return defaultValue;
		}
		// Any number type is narrowed to int, so a long loses its high bits. Type 12 gives 0.
		return ((Number) readValue(readHead()[0])).intValue();
	}

	public String readString(int tag, String defaultValue) {
		if (!skipToTag(tag)) {
			return defaultValue;
		}
		Object value = readValue(readHead()[0]);
		// A null value, as from a struct head, gives the default.
		return value == null ? defaultValue : String.valueOf(value);
	}

	/**
	 * A map whose keys and values are read back as text; null when the field is missing.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> readStringMap(int tag) {
		if (!skipToTag(tag)) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		Map<Object, Object> raw = (Map<Object, Object>) readValue(readHead()[0]);
		for (Map.Entry<Object, Object> entry : raw.entrySet()) {
			// A null value stays null. Keys and other values become their String.valueOf text,
			// e.g. 3 gives "3".
			map.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
		}
		return map;
	}

	/**
	 * A list of structs; null when the field is missing.
	 */
	public <T extends ProtoMessage> List<T> readStructList(int tag, Factory<T> factory) {
		if (!skipToTag(tag)) {
			return null;
		}
		// Skips the list's own head; the size is the tag-0 int that follows.
		readHead();
		int size = readInt(0, 0);
		List<T> list = new ArrayList<T>(size);
		for (int i = 0; i < size; i++) {
			// Skips each item's struct-begin head. After readFrom, readValue(STRUCT_BEGIN) skips
			// any fields left, up to and including the struct end.
			readHead();
			T item = factory.create();
			item.readFrom(this);
			readValue(STRUCT_BEGIN);
			list.add(item);
		}
		return list;
	}

	private Object readValue(int dataType) {
		switch (dataType) {
		case 0:
			// Types 0 to 5 are big-endian, ByteBuffer's default order.
			return buffer.get();
		case 1:
			return buffer.getShort();
		case 2:
			return buffer.getInt();
		case 3:
			return buffer.getLong();
		case 4:
			return buffer.getFloat();
		case 5:
			return buffer.getDouble();
		case 6:
			// Type 6 has a one-byte unsigned length (0 to 255); type 7 has a four-byte length.
			return readText(buffer.get() & 0xff);
		case 7:
			return readText(buffer.getInt());
		case 8: {
			// The size is the tag-0 int. Keys carry tag 0 and values tag 1.
			int size = readInt(0, 0);
			Map<Object, Object> map = new HashMap<Object, Object>();
			for (int i = 0; i < size; i++) {
				Object key = readValue(readHead()[0]);
				// TaggedWriter writes nothing for a null value, so the next head may be a key
				boolean hasValue = buffer.hasRemaining() && peekHead()[1] == 1;
				map.put(key, hasValue ? readValue(readHead()[0]) : null);
			}
			return map;
		}
		case 9: {
			int size = readInt(0, 0);
			List<Object> list = new ArrayList<Object>(size);
			for (int i = 0; i < size; i++) {
				list.add(readValue(readHead()[0]));
			}
			return list;
		}
		case STRUCT_BEGIN:
			// the struct's fields are skipped up to and including its end
			for (int[] head = readHead(); head[0] != STRUCT_END; head = readHead()) {
				readValue(head[0]);
			}
			return null;
		case STRUCT_END:
			return null;
		// Type 12 carries no bytes and reads as 0.
		case 12:
			return 0;
		case 13: {
			// Skips a head, reads the length as a tag-0 int, then takes that many raw bytes.
			readHead();
			byte[] bytes = new byte[readInt(0, 0)];
			buffer.get(bytes);
			return bytes;
		}
		default:
			// An unknown type stops the read, since its length cannot be known.
			throw new IllegalStateException("unknown data type " + dataType);
		}
	}

	private String readText(int length) {
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, Charset.forName(charset));
	}
}
