/*
 * Encodes a TlvSignal into header plus body bytes and decodes them back, driven entirely by the
 * metadata a TlvStore returns. Decoding takes two calls: decodeHeader reads the fixed header, then
 * the caller passes the body bytes and that header to decodeTlvSignal, which picks the class by
 * message code. All multi-byte numbers are big-endian, the default for ByteBuffer and
 * DataOutputStream. A nested Tlvable value is encoded as a whole body inside one value.
 */
package com.renvatec.tlv.util;

import android.util.SparseArray;

import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.meta.TlvHeaderFieldMeta;
import com.renvatec.tlv.signal.TlvSignal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * tlv 编解码：消息头为定长字段，消息体为 标签(4 字节)-长度(4 字节)-值 的序列
 */
public class TlvCodecUtil {

	public static final int HEADER_LENGTH = 12;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * The long message id is narrowed to int, which keeps only its low 32 bits.
	 */
	public static TlvAccessHeader buildHeader(long messageId, int length, int msgCode) {
		TlvAccessHeader header = new TlvAccessHeader();
		header.setMessageId((int) messageId);
		header.setLength(length);
		header.setMsgCode(msgCode);
		return header;
	}

	public static byte[] encodeSignal(TlvSignal signal, TlvStore store) throws IllegalAccessException, IOException {
		// The body is encoded first because the header's length field needs its size.
		byte[] body = encodeBody(signal, store);
		TlvAccessHeader header = signal.getHeader();
		header.setLength(HEADER_LENGTH + body.length);
		// Sized exactly, so a 10-byte body gives a 22-byte array. This holds only while the header
		// fields add up to HEADER_LENGTH bytes.
		ByteBuffer buffer = ByteBuffer.allocate(header.getLength());
		for (TlvHeaderFieldMeta meta : store.getTlvHeaderFieldMeta(header.getClass())) {
			// Header values come boxed from reflection, so encodeValue writes each one at its
			// fixed width with no tag or length.
			buffer.put(encodeValue(meta.field.get(header), store));
		}
		buffer.put(body);
		return buffer.array();
	}

	public static <T> T decodeHeader(Class<T> cls, byte[] input, TlvStore store) throws IllegalAccessException, InstantiationException {
		T header = cls.newInstance();
		ByteBuffer buffer = ByteBuffer.wrap(input);
		for (TlvHeaderFieldMeta meta : store.getTlvHeaderFieldMeta(cls)) {
			// input must hold at least the header bytes, or ByteBuffer throws
			// BufferUnderflowException. Any bytes after the header are ignored.
			meta.field.set(header, readFixed(meta.field.getType(), buffer));
		}
		return header;
	}

	public static TlvSignal decodeTlvSignal(TlvAccessHeader header, byte[] body, TlvStore store) throws IllegalAccessException, InstantiationException {
		// An unregistered code gives a null class, and decodeBody then throws NullPointerException
		// at newInstance.
		Class cls = store.getTypeMeta(header.getCategory(), header.getType());
		return (TlvSignal) decodeBody(cls, body, store);
	}

	private static byte[] encodeBody(Object object, TlvStore store) throws IllegalAccessException, IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		SparseArray<TlvFieldMeta> metas = store.getTlvFieldMeta(object.getClass());
		// SparseArray iterates in ascending key order, so body entries are always written in
		// ascending tag order, whatever the declaration order of the fields.
		for (int i = 0; i < metas.size(); i++) {
			Object value = metas.valueAt(i).field.get(object);
			// Null fields are left out entirely. Primitive fields are never null, so they are
			// always written, zero values included.
			if (value == null) {
				continue;
			}
			byte[] encoded = encodeValue(value, store);
			// Each entry is a 4-byte tag, a 4-byte length and then the value, so an int field with
			// tag 3 holding 7 becomes 00000003 00000004 00000007.
			out.writeInt(metas.keyAt(i));
			out.writeInt(encoded.length);
			out.write(encoded);
		}
		return bytes.toByteArray();
	}

	private static Object decodeBody(Class cls, byte[] body, TlvStore store) throws IllegalAccessException, InstantiationException {
		// The class needs an accessible no-argument constructor for newInstance.
		Object object = cls.newInstance();
		SparseArray<TlvFieldMeta> metas = store.getTlvFieldMeta(cls);
		ByteBuffer buffer = ByteBuffer.wrap(body);
		// Fewer than 8 remaining bytes cannot hold a tag and a length, so such trailing bytes are
		// dropped. A length larger than what remains makes buffer.get throw
		// BufferUnderflowException, and a negative length makes the array allocation throw.
		while (buffer.remaining() >= 8) {
			int tag = buffer.getInt();
			byte[] value = new byte[buffer.getInt()];
			buffer.get(value);
			// 未知标签跳过
			TlvFieldMeta meta = metas.get(tag);
			if (meta != null) {
				meta.field.set(object, decodeValue(meta.field.getType(), value, store));
			}
		}
		return object;
	}

	private static byte[] encodeValue(Object value, TlvStore store) throws IllegalAccessException, IOException {
		// Matches on the runtime class of the value. Character, Float, Double, and any other
		// object that is not Tlvable, fall through to the exception.
		if (value instanceof Integer) {
			return ByteBuffer.allocate(4).putInt((Integer) value).array();
		} else if (value instanceof Long) {
			return ByteBuffer.allocate(8).putLong((Long) value).array();
		} else if (value instanceof Short) {
			return ByteBuffer.allocate(2).putShort((Short) value).array();
		} else if (value instanceof Byte) {
			return new byte[]{(Byte) value};
		} else if (value instanceof Boolean) {
			// Encodes a boolean as one byte, 1 or 0; readFixed reads any nonzero byte back as
			// true.
			return new byte[]{(byte) ((Boolean) value ? 1 : 0)};
		} else if (value instanceof String) {
			return ((String) value).getBytes(UTF8);
		} else if (value instanceof byte[]) {
			// The array is written as it is, without copying.
			return (byte[]) value;
		} else if (value instanceof Tlvable) {
			// A nested value becomes a complete body made of its own tag-length-value entries;
			// decodeValue reverses this with decodeBody.
			return encodeBody(value, store);
		}
		throw new IllegalArgumentException("unsupported tlv type " + value.getClass());
	}

	private static Object decodeValue(Class type, byte[] value, TlvStore store) throws IllegalAccessException, InstantiationException {
		// Decoding goes by the declared field type, not by the bytes. String and byte[] take the
		// whole value, Tlvable types recurse, and everything else goes to readFixed.
		if (type == String.class) {
			return new String(value, UTF8);
		} else if (type == byte[].class) {
			return value;
		} else if (Tlvable.class.isAssignableFrom(type)) {
			return decodeBody(type, value, store);
		}
		// Only as many bytes as the type needs are read. Extra bytes are ignored, and too few
		// throw BufferUnderflowException.
		return readFixed(type, ByteBuffer.wrap(value));
	}

	private static Object readFixed(Class type, ByteBuffer buffer) {
		// Compares against primitive class objects, so decoded fields must be declared as
		// primitives such as int, not as Integer.
		if (type == int.class) {
			return buffer.getInt();
		} else if (type == long.class) {
			return buffer.getLong();
		} else if (type == short.class) {
			return buffer.getShort();
		} else if (type == byte.class) {
			return buffer.get();
		} else if (type == boolean.class) {
			return buffer.get() != 0;
		}
		throw new IllegalArgumentException("unsupported tlv type " + type);
	}
}
