/*
 * Lookup contract for the codec: maps a category and type to a class, and gives a class's header
 * and body field metadata.
 */
package com.renvatec.tlv;

import android.util.SparseArray;

import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.meta.TlvHeaderFieldMeta;

import java.util.SortedSet;

public interface TlvStore
{

	public Class getTypeMeta(int category, int type);

	public SortedSet<TlvHeaderFieldMeta> getTlvHeaderFieldMeta(Class cls);

	public SparseArray<TlvFieldMeta> getTlvFieldMeta(Class cls);

}
