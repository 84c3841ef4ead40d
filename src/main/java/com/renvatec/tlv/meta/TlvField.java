/*
 * Runtime-retained field annotation. Its tag is written before each encoded body value and is used
 * to match values back to fields when decoding.
 */
package com.renvatec.tlv.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个消息体字段，tag 为它在 tlv 中的标签
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TlvField {
	int tag();
}
