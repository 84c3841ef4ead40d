/*
 * Turns TlvSignal objects into bytes and back through TlvCodecUtil, using one shared
 * DefaultTlvStore held by a single instance. Type classes are registered in the store once,
 * buildHeader numbers messages from a shared counter, and codec errors are printed and returned as
 * null.
 */
package com.renvatec.tlv;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.bytes.ByteTools;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;
import com.renvatec.tlv.util.TlvCodecUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * tlv代理类，负责管理tlv编解码流程，有且只有一个。
 * 
 */
public class TlvManager {

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile TlvManager instance = null;

	/** tlv列表存储 **/
	private DefaultTlvStore defaultTlvStore;

	/** 消息id **/
	private AtomicLong messageId = new AtomicLong(0);

	/**
	 * Set by the first addTypeMetaCache call, so any later type lists are ignored.
	 */
	private boolean addTypeFlag = false;
	{
		try {
			defaultTlvStore = new DefaultTlvStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private TlvManager(){
	}

	public static TlvManager getInstance(){
		if(instance == null){
			synchronized (TlvManager.class) {
				if(instance == null){
					instance = new TlvManager();
				}
			}
		}
		return instance;
	}

	public void addTypeMetaCache(List<Class> typeClassList){
		if(!addTypeFlag){
			addTypeFlag = true;
			for (Class cl : typeClassList) {
				try {
					// Each class is caught on its own, so one failing class does not stop the rest
					// from being registered.
					defaultTlvStore.addTypeMetaCache(cl);
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * 根据不同类型来构造不同的消息头。
	 */
	public TlvAccessHeader buildHeader(int msgCode) {

		long no = 0;
		synchronized (this) {
			// Returns the value before incrementing, so the first header gets number 0 and the
			// next gets 1.
			no = messageId.getAndIncrement();
			if (no == Integer.MIN_VALUE){
				messageId.set(0);
			}
		}
		return TlvCodecUtil.buildHeader(no, 0, msgCode);
	}

	/**
	 * 根据signal生成二进制流
	 */
	public byte[] encodeData(TlvSignal signal) {
		byte[]	output = null;
		try {
			output = TlvCodecUtil.encodeSignal(signal, defaultTlvStore);
		}catch (Exception e){
			e.printStackTrace();
		}
		return output;
	}

	public TlvSignal decode(byte[] input)
	{
		TlvSignal signal = null;
		// the header occupies the first 12 bytes
		if ( input == null || input.length < TlvCodecUtil.HEADER_LENGTH ) {
			return signal;
		}
		TlvAccessHeader tlvHeader = null;

		int offset = 0;
		byte[] headerBuf = new byte[TlvCodecUtil.HEADER_LENGTH];
		System.arraycopy(input, offset, headerBuf, 0, headerBuf.length);
		offset += headerBuf.length;
		try {
			tlvHeader = TlvCodecUtil.decodeHeader(TlvAccessHeader.class, headerBuf, defaultTlvStore);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return signal;
		} catch (InstantiationException e) {
			e.printStackTrace();
			return signal;
		}

		// The header length counts the whole packet, header included: with a 12-byte header and a
		// length of 20, the body is 8 bytes.
		int packageBodyLength = tlvHeader.getLength() - TlvCodecUtil.HEADER_LENGTH;
		// Bytes after the body are ignored, while too few bytes log the header and data and yield
		// null.
		if ( input.length - headerBuf.length < packageBodyLength ) {
			// 长度不足

			MLog.e("error data head : "+ DataJsonTranslation.objectToJson(tlvHeader));
			MLog.e("error data : "+ ByteTools.bytesToHexString(input));
			return signal;
		} else {
			// A header length below the header size gives a negative body length and null, while
			// zero gives an empty body.
			if ( packageBodyLength >= 0 ) {
				byte[] bodyBuf = new byte[packageBodyLength];
				System.arraycopy(input, offset, bodyBuf, 0, bodyBuf.length);
				offset += bodyBuf.length;
				try {
					signal = TlvCodecUtil.decodeTlvSignal(tlvHeader, bodyBuf, defaultTlvStore);
					signal.setHeader(tlvHeader);
				}catch (Exception e){
					e.printStackTrace();
				}

			} else {
				return signal;
			}
		}

		return signal;
	}

}
