/*
 * Caches, per class, the reflection metadata the tlv codec needs, and maps message codes to
 * message classes. addTypeMetaCache registers a class under its TlvMsg code and warms its
 * body-field cache. The getters build an entry on the first request by walking the class and all
 * its superclasses for annotated fields, then return that same object on every later call. Every
 * method is synchronized on the store, but callers receive the cached collections themselves and
 * must not modify them.
 */
package com.renvatec.tlv;

import android.util.SparseArray;

import com.renvatec.tlv.meta.TlvField;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.meta.TlvHeaderField;
import com.renvatec.tlv.meta.TlvHeaderFieldMeta;
import com.renvatec.tlv.meta.TlvMsg;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 按类缓存 tlv 元数据：消息码对应的消息类，消息头字段（按顺序）和消息体字段（按标签）
 */
public class DefaultTlvStore implements TlvStore
{

	private final SparseArray<Class> typeMetaCache = new SparseArray<Class>();

	private final Map<Class, SortedSet<TlvHeaderFieldMeta>> headerFieldMetaCache = new HashMap<Class, SortedSet<TlvHeaderFieldMeta>>();

	private final Map<Class, SparseArray<TlvFieldMeta>> fieldMetaCache = new HashMap<Class, SparseArray<TlvFieldMeta>>();

	public synchronized void addTypeMetaCache(Class cls) {
		TlvMsg msg = (TlvMsg) cls.getAnnotation(TlvMsg.class);
		if (msg != null) {
			// A class without TlvMsg is not registered for lookup, but its field metadata is still
			// built. A second class with the same code replaces the first.
			typeMetaCache.put(msg.msgCode(), cls);
		}
		getTlvFieldMeta(cls);
	}

	@Override
	public synchronized Class getTypeMeta(int category, int type) {
		// Rebuilds the code with category in the high 16 bits and type in the low 16 bits, so
		// category 1 and type 2 give 0x00010002. An unregistered code returns null.
		return typeMetaCache.get((category << 16) | type);
	}

	@Override
	public synchronized SortedSet<TlvHeaderFieldMeta> getTlvHeaderFieldMeta(Class cls) {
		SortedSet<TlvHeaderFieldMeta> metas = headerFieldMetaCache.get(cls);
		if (metas == null) {
			metas = new TreeSet<TlvHeaderFieldMeta>();
			for (Class c = cls; c != null; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					TlvHeaderField headerField = field.getAnnotation(TlvHeaderField.class);
					if (headerField != null) {
						// The TreeSet orders entries by TlvHeaderFieldMeta.compareTo, so two
						// fields with the same order compare equal and the later one is dropped.
						metas.add(new TlvHeaderFieldMeta(headerField.order(), field));
					}
				}
			}
			headerFieldMetaCache.put(cls, metas);
		}
		return metas;
	}

	@Override
	public synchronized SparseArray<TlvFieldMeta> getTlvFieldMeta(Class cls) {
		SparseArray<TlvFieldMeta> metas = fieldMetaCache.get(cls);
		if (metas == null) {
			metas = new SparseArray<TlvFieldMeta>();
			for (Class c = cls; c != null; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					TlvField tlvField = field.getAnnotation(TlvField.class);
					if (tlvField != null) {
						// Subclass fields are visited before superclass fields, so when both
						// declare the same tag the superclass field replaces the subclass entry.
						metas.put(tlvField.tag(), new TlvFieldMeta(tlvField.tag(), field));
					}
				}
			}
			fieldMetaCache.put(cls, metas);
		}
		return metas;
	}
}
