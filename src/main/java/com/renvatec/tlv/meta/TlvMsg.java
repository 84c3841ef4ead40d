/*
 * Runtime-retained class annotation. DefaultTlvStore.addTypeMetaCache registers the class under
 * msgCode, so that a decoded header can find which class to build.
 */
package com.renvatec.tlv.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个消息类，msgCode 为消息头中的消息码（高 16 位 category，低 16 位 type）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TlvMsg {
	int msgCode();
}
