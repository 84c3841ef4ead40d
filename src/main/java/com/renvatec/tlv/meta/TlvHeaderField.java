/*
 * Runtime-retained field annotation. Header fields are encoded back to back with no tags, so order
 * alone fixes their position in the bytes.
 */
package com.renvatec.tlv.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个消息头字段，order 为它在消息头中的顺序
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TlvHeaderField {
	int order();
}
