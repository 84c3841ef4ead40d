/*
 * Round-trips a TLV signal through TlvManager. The Message fields are tagged with TlvField, and
 * the class is registered under its msgCode. buildHeader gives each message a header with a fresh
 * message id, encodeData writes the header and the tagged fields, and decode picks the class from
 * the header and fills a new instance. The tests cover every field type, a nested Tlvable, unknown
 * tags and truncated input.
 */
package com.renvatec.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.meta.TlvField;
import com.renvatec.tlv.meta.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TlvManagerTest {

    public static class Item implements Tlvable {
        @TlvField(tag = 1) String name;
        @TlvField(tag = 2) long count;
    }

    /**
     * The code 0x00020003 is read back as category 2 and type 3 in the decoded header.
     */
    @TlvMsg(msgCode = 0x00020003)
    public static class Message extends TlvSignal {
        @TlvField(tag = 1) int id;
        @TlvField(tag = 2) long time;
        @TlvField(tag = 3) short level;
        @TlvField(tag = 4) byte kind;
        @TlvField(tag = 5) boolean ok;
        @TlvField(tag = 6) String text;
        @TlvField(tag = 7) byte[] data;
        @TlvField(tag = 8) Item item;
    }

    @Test
    public void encodedSignalDecodesEqual() {
        TlvManager manager = TlvManager.getInstance();
        // Registers Message so decode can map the header's message code back to this class.
        manager.addTypeMetaCache(Collections.<Class>singletonList(Message.class));
        Message message = new Message();
        message.id = -7;
        message.time = 1234567890123L;
        message.level = 300;
        message.kind = 9;
        message.ok = true;
        message.text = "สวัสดี 你好";
        message.data = new byte[]{1, 2, 3};
        message.item = new Item();
        message.item.name = "sword";
        message.item.count = 42;
        message.setHeader(manager.buildHeader(0x00020003));
        TlvAccessHeader next = manager.buildHeader(0x00020003);
        // Each buildHeader call takes the next message id, so two calls in a row differ by one.
        assertEquals(message.getHeader().getMessageId() + 1, next.getMessageId());

        byte[] bytes = manager.encodeData(message);
        Message decoded = (Message) manager.decode(bytes);

        // The header's length field covers the whole encoding, header included.
        assertEquals(bytes.length, decoded.getHeader().getLength());
        assertEquals(message.getHeader().getMessageId(), decoded.getHeader().getMessageId());
        assertEquals(2, decoded.getHeader().getCategory());
        assertEquals(3, decoded.getHeader().getType());
        assertEquals(-7, decoded.id);
        assertEquals(1234567890123L, decoded.time);
        assertEquals(300, decoded.level);
        assertEquals(9, decoded.kind);
        assertTrue(decoded.ok);
        assertEquals("สวัสดี 你好", decoded.text);
        assertArrayEquals(new byte[]{1, 2, 3}, decoded.data);
        assertEquals("sword", decoded.item.name);
        assertEquals(42, decoded.item.count);

        // an unknown tag in the body is skipped
        byte[] extra = Arrays.copyOf(bytes, bytes.length + 9);
        // Writes the new total into byte 3 only, which is enough while the encoding stays below
        // 256 bytes.
        extra[3] = (byte) extra.length;
        // The nine appended bytes read as a four-byte tag ending in 99, a four-byte length ending
        // in 1, and one zero value byte; tag 99 matches no field, so decoding must step over it.
        extra[bytes.length + 3] = 99;
        extra[bytes.length + 7] = 1;
        assertEquals("sword", ((Message) manager.decode(extra)).item.name);
    }

    @Test
    public void shortInputDecodesNull() {
        TlvManager manager = TlvManager.getInstance();
        Message message = new Message();
        message.text = "abc";
        message.setHeader(manager.buildHeader(0x00020003));
        byte[] bytes = manager.encodeData(message);
        // Input too short for a header, or a body cut short by one byte, decodes to null instead
        // of throwing.
        assertNull(manager.decode(new byte[11]));
        assertNull(manager.decode(Arrays.copyOf(bytes, bytes.length - 1)));
    }
}
