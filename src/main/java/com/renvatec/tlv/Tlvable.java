package com.renvatec.tlv;

/**
 * 标记接口，实现此接口表明可以被tlv化
 * 
 */
public interface Tlvable
{
}
