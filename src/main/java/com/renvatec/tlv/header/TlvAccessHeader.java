/*
 * Fixed 12-byte header. The codec writes its four fields in orders 0 to 3 as int, int, short,
 * short: the length, the message id, then the two 16-bit halves of the message code.
 */
package com.renvatec.tlv.header;

import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.meta.TlvHeaderField;

/**
 * 12 字节的消息头：总长度（含消息头）、消息 id、消息码（category, type）
 */
public class TlvAccessHeader implements Tlvable {

	@TlvHeaderField(order = 0)
	private int length;

	@TlvHeaderField(order = 1)
	private int messageId;

	@TlvHeaderField(order = 2)
	private short category;

	@TlvHeaderField(order = 3)
	private short type;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public int getCategory() {
		// Masks the short so it reads as unsigned: a stored -1 returns 65535, which matches the
		// code built in getTypeMeta.
		return category & 0xffff;
	}

	public int getType() {
		return type & 0xffff;
	}

	public void setMsgCode(int msgCode) {
		// The unsigned shift keeps the high half, so 0x00010002 gives category 1 and type 2.
		this.category = (short) (msgCode >>> 16);
		this.type = (short) msgCode;
	}
}
