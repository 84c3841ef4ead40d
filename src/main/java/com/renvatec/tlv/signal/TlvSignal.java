/*
 * Base for message classes. The header is a plain field without TlvField, so encodeBody skips it
 * and encodeSignal writes it separately in front of the body.
 */
package com.renvatec.tlv.signal;

import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.header.TlvAccessHeader;

/**
 * 消息的基类：消息头加上以 {@link com.renvatec.tlv.meta.TlvField} 标记的字段，
 * 类上以 {@link com.renvatec.tlv.meta.TlvMsg} 标明消息码
 */
public abstract class TlvSignal implements Tlvable {

	private TlvAccessHeader header;

	public TlvAccessHeader getHeader() {
		return header;
	}

	public void setHeader(TlvAccessHeader header) {
		this.header = header;
	}
}
