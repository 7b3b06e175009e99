/*
 * Serializes values into a compact tagged binary form in a growable ByteBuffer. Each value starts
 * with a head holding its type and field tag, and integers narrow to the smallest width that holds
 * them. Maps, arrays, lists and structs write their elements through writeObject, recursing as
 * deep as the data goes. toByteArray returns what has been written so far.
 */
package com.dataeye.serial;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaggedWriter {

	/**
	 * Position counts the bytes written; multi-byte numbers go out big-endian, the ByteBuffer
	 * default.
	 */
	private ByteBuffer buffer;
	protected String charset = "UTF-8";

	public TaggedWriter(int size) {
		buffer = ByteBuffer.allocate(size);
	}

	public TaggedWriter() {
		this(128);
	}

	/**
	 * Copies only the first position bytes, so the writer can keep writing afterwards.
	 */
	public byte[] toByteArray() {
		byte[] data = new byte[buffer.position()];
		System.arraycopy(buffer.array(), 0, data, 0, buffer.position());
		return data;
	}

	/**
	 * Grows to (capacity + additional) * 2 and copies the written bytes: capacity 128, position
	 * 126 and a need of 6 gives 268. Writers reserve before putting because ByteBuffer throws
	 * BufferOverflowException when full.
	 */
	public void ensureCapacity(int additional) {
		if (buffer.remaining() < additional) {
			ByteBuffer tmp = ByteBuffer.allocate((buffer.capacity() + additional) * 2);
			tmp.put(buffer.array(), 0, buffer.position());
			buffer = tmp;
			tmp = null;
		}
	}

	// Data type in the low nibble, tag in the high nibble; tags of 15 and above follow in an extra byte.
	public void writeHead(byte dataType, int tag) {
		// Tag 15 takes the extended form because 15 << 4 would equal the 0xF0 marker: tag 3 with
		// type 2 is 0x32, and tag 20 with type 6 is 0xF6 then 0x14.
		if (tag < 15) {
			buffer.put((byte) (tag << 4 | dataType));
		} else if (tag < 256) {
			buffer.put((byte) (0xf0 | dataType));
			buffer.put((byte) tag);
		} else {
			throw new WriteException("tag is too large: " + tag);
		}
	}

	public void writeBoolean(boolean v, int tag) {
		writeByte((byte) (v ? 1 : 0), tag);
	}

	public void writeByte(byte v, int tag) {
		ensureCapacity(3);
		// Zero is written as type 12 with no payload byte, costing only the head.
		if (v == 0) {
			writeHead((byte) 12, tag);
		} else {
			writeHead((byte) 0, tag);
			buffer.put(v);
		}
	}

	public void writeShort(short v, int tag) {
		ensureCapacity(4);
		// Values in byte range narrow: 100 becomes a type 0 byte, while 300 stays a type 1 short.
		if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
			writeByte((byte) v, tag);
		} else {
			writeHead((byte) 1, tag);
			buffer.putShort(v);
		}
	}

	public void writeInt(int v, int tag) {
		ensureCapacity(6);
		// Narrows through writeShort and writeByte: 70000 takes type 2 with four bytes, 5 takes
		// one payload byte, and 0 takes just a head.
		if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
			writeShort((short) v, tag);
		} else {
			writeHead((byte) 2, tag);
			buffer.putInt(v);
		}
	}

	public void writeLong(long v, int tag) {
		ensureCapacity(10);
		if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
			writeInt((int) v, tag);
		} else {
			writeHead((byte) 3, tag);
			buffer.putLong(v);
		}
	}

	public void writeFloat(float v, int tag) {
		ensureCapacity(6);
		// Floats and doubles are never narrowed.
		writeHead((byte) 4, tag);
		buffer.putFloat(v);
	}

	public void writeDouble(double v, int tag) {
		ensureCapacity(10);
		writeHead((byte) 5, tag);
		buffer.putDouble(v);
	}

	public void writeString(String v, int tag) {
		byte[] bytes = null;
		try {
			bytes = v.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			bytes = v.getBytes();
		}
		ensureCapacity(10 + bytes.length);
		// The limit counts encoded bytes, not chars: up to 255 fits type 6's one-byte length, and
		// longer strings take type 7 with a four-byte length. "héllo" is 6 UTF-8 bytes.
		if (bytes.length > 255) {
			writeHead((byte) 7, tag);
			buffer.putInt(bytes.length);
			buffer.put(bytes);
		} else {
			writeHead((byte) 6, tag);
			buffer.put((byte) bytes.length);
			buffer.put(bytes);
		}
	}

	public void writeMap(Map v, int tag) {
		ensureCapacity(8);
		writeHead((byte) 8, tag);
		// The count goes at tag 0, then each key at tag 0 and each value at tag 1; a null map
		// writes count 0.
		writeInt(v == null ? 0 : v.size(), 0);
		if (v != null) {
			for (Iterator it = v.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				writeObject(entry.getKey(), 0);
				writeObject(entry.getValue(), 1);
			}
		}
	}

	public void writeBooleanArray(boolean[] v, int tag) {
		ensureCapacity(8);
		writeHead((byte) 9, tag);
		// Every array kind uses type 9: the length at tag 0, then each element at tag 0 in its own
		// narrowed form.
		writeInt(v.length, 0);
		for (boolean tmp : v) {
			writeBoolean(tmp, 0);
		}
	}

	public void writeByteArray(byte[] v, int tag) {
		ensureCapacity(8 + v.length);
		writeHead((byte) 13, tag);
		// Type 13 is followed by a fixed 0x00 head before the length and the raw bytes.
		writeHead((byte) 0, 0);
		writeInt(v.length, 0);
		buffer.put(v);
	}

	public void writeShortArray(short[] v, int tag) {
		ensureCapacity(8);
		writeHead((byte) 9, tag);
		writeInt(v.length, 0);
		for (short tmp : v) {
			writeShort(tmp, 0);
		}
	}

	public void writeIntArray(int[] v, int tag) {
		ensureCapacity(8);
		writeHead((byte) 9, tag);
		writeInt(v.length, 0);
		for (int tmp : v) {
			writeInt(tmp, 0);
		}
	}

	public void writeLongArray(long[] v, int tag) {
		ensureCapacity(8);
		writeHead((byte) 9, tag);
		writeInt(v.length, 0);
		for (long tmp : v) {
			writeLong(tmp, 0);
		}
	}

	public void writeFloatArray(float[] v, int tag) {
		ensureCapacity(8);
		writeHead((byte) 9, tag);
		writeInt(v.length, 0);
		for (float tmp : v) {
			writeFloat(tmp, 0);
		}
	}

	public void writeDoubleArray(double[] v, int tag) {
		ensureCapacity(8);
		writeHead((byte) 9, tag);
		writeInt(v.length, 0);
		for (double tmp : v) {
			writeDouble(tmp, 0);
		}
	}

	private void writeObjectArray(Object[] v, int tag) {
		ensureCapacity(8);
		writeHead((byte) 9, tag);
		writeInt(v.length, 0);
		for (Object tmp : v) {
			writeObject(tmp, 0);
		}
	}

	public void writeCollection(Collection v, int tag) {
		ensureCapacity(8);
		writeHead((byte) 9, tag);
		writeInt(v == null ? 0 : v.size(), 0);
		if (v != null) {
			for (Object tmp : v) {
				writeObject(tmp, 0);
			}
		}
	}

	public void writeStruct(ProtoMessage v, int tag) {
		ensureCapacity(2);
		// A type 10 head opens the struct and a type 11 head at tag 0 closes it, with the nested
		// fields between them.
		writeHead((byte) 10, tag);
		v.writeTo(this);

		ensureCapacity(2);
		writeHead((byte) 11, 0);
	}

	public void writeObject(Object v, int tag) {

		// A null writes nothing, not even a head, so its tag is absent from the output.
		if (v == null) {

		} else if (v instanceof Byte) {
			writeByte((Byte) v, tag);
		} else if (v instanceof Boolean) {
			writeBoolean((Boolean) v, tag);
		} else if (v instanceof Short) {
			writeShort((Short) v, tag);
		} else if (v instanceof Integer) {
			writeInt((Integer) v, tag);
		} else if (v instanceof Long) {
			writeLong((Long) v, tag);
		} else if (v instanceof Float) {
			writeFloat((Float) v, tag);
		} else if (v instanceof Double) {
			writeDouble((Double) v, tag);
		} else if (v instanceof String) {
			writeString((String) v, tag);
		} else if (v instanceof Map) {
			writeMap((Map) v, tag);
		} else if (v instanceof List) {
			writeCollection((List) v, tag);
		} else if (v instanceof ProtoMessage) {
			writeStruct((ProtoMessage) v, tag);
		}

		else if (v instanceof byte[]) {
			writeByteArray((byte[]) v, tag);
		} else if (v instanceof boolean[]) {
			writeBooleanArray((boolean[]) v, tag);
		} else if (v instanceof short[]) {
			writeShortArray((short[]) v, tag);
		} else if (v instanceof int[]) {
			writeIntArray((int[]) v, tag);
		} else if (v instanceof long[]) {
			writeLongArray((long[]) v, tag);
		} else if (v instanceof float[]) {
			writeFloatArray((float[]) v, tag);
		} else if (v instanceof double[]) {
			writeDoubleArray((double[]) v, tag);
		} else if (v.getClass().isArray()) {
			writeObjectArray((Object[]) v, tag);
		} else if (v instanceof Collection) {
			writeCollection((Collection) v, tag);
		} else {
			throw new WriteException("write object error: unsupport type. " + v.getClass());
		}
	}
}
