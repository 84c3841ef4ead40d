/*
 * Pairs a tag with its reflected field, and makes the field accessible at construction so the
 * codec can read and write private fields.
 */
package com.renvatec.tlv.meta;

import java.lang.reflect.Field;

/**
 * 消息体字段的元数据
 */
public class TlvFieldMeta {

	public final int tag;
	public final Field field;

	public TlvFieldMeta(int tag, Field field) {
		this.tag = tag;
		this.field = field;
		field.setAccessible(true);
	}
}
