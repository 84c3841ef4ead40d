/*
 * Pairs a header field with its order and makes the field accessible. compareTo sorts by ascending
 * order, which fixes the byte layout the codec writes and reads.
 */
package com.renvatec.tlv.meta;

import java.lang.reflect.Field;

/**
 * 消息头字段的元数据，按 order 排序
 */
public class TlvHeaderFieldMeta implements Comparable<TlvHeaderFieldMeta> {

	public final int order;
	public final Field field;

	public TlvHeaderFieldMeta(int order, Field field) {
		this.order = order;
		this.field = field;
		field.setAccessible(true);
	}

	@Override
	public int compareTo(TlvHeaderFieldMeta other) {
		return order - other.order;
	}
}
