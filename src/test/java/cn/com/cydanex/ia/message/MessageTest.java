/*
 * Tests for the message layer: BinBuffer and BinStream round trips, and MessageEncrypt encryption
 * under the root key and under a client key, including rejection of a body made for another client
 * or altered by one bit.
 */
package cn.com.cydanex.ia.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.com.cydanex.SystemOut;
import cn.com.cydanex.ia.message.impl.BinBuffer;
import cn.com.cydanex.ia.message.impl.BinStream;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class MessageTest {

    @After
    public void forgetClientKey() {
        // MessageEncrypt keeps the client key in a static field; clearing it after each test stops
        // one test's key from changing how the next test encrypts.
        MessageEncrypt.m_client_key = null;
    }

    @Test
    public void binBufferRoundTripKeepsTypesSlotsAndSubMessages() {
        Message sub = new Message().setData(1, "inner");
        // Eight slots, one per kind: Integer, String, null, byte[], nested Message, String[], Long
        // and Short. Each must come back with the same type in the same slot.
        Object[] in = {7, "text", null, "raw".getBytes(), sub, new String[]{"a", "b"}, 9L, (short) 3};
        Object[] out = BinBuffer.decode(BinBuffer.encode(in, 16));
        assertEquals(8, out.length);
        assertEquals(7, out[0]);
        assertEquals("text", out[1]);
        assertNull(out[2]);
        assertArrayEquals("raw".getBytes(), (byte[]) out[3]);
        assertEquals("inner", ((Message) out[4]).getData(1));
        assertArrayEquals(new String[]{"a", "b"}, (String[]) out[5]);
        assertEquals(9L, out[6]);
        assertEquals((short) 3, out[7]);
    }

    @Test
    public void binStreamReadsBackOnlyWhatItHolds() {
        byte[] big = new byte[0xffff];
        big[0xfffe] = 5;
        // The capacity leaves room for the 0xffff-byte array; the last byte is set to 5 so that a
        // lost tail would show.
        BinStream stream = new BinStream(0xffff + 5).save(big);
        assertArrayEquals(big, stream.load_byte_array());
        // Nothing follows the array, so this read fails and good() turns false.
        stream.load_int();
        assertFalse(stream.good());
    }

    @Test
    public void encryptsUnderTheRootKeyAndReturnsTheClientId() {
        MessageEncrypt.set_root_key("demo");
        // 21 bytes, a length that is not a whole number of 16-byte blocks.
        byte[] data = "1234567890abcdefghijk".getBytes();
        StringBuffer id = new StringBuffer();
        // The StringBuffer receives the client id that Encrypt was given.
        assertArrayEquals(data, MessageEncrypt.Dencrypt(MessageEncrypt.Encrypt(data, "123456"), id));
        assertEquals("123456", id.toString());
    }

    @Test
    public void clientKeyMatchesTheRootDerivedKeyOnlyForItsOwnClient() {
        MessageEncrypt.set_root_key("demo");
        byte[] data = "sixteen byte msg".getBytes();
        MessageEncrypt.set_client_key(MessageEncrypt.get_client_key_base16("c1"));
        byte[] sent = MessageEncrypt.Encrypt(data, "c1");
        // Made with the same client key, but naming c2.
        byte[] forged = MessageEncrypt.Encrypt(data, "c2");
        // Cleared so that the decryptions below work from the root key alone.
        MessageEncrypt.m_client_key = null;
        assertArrayEquals(data, MessageEncrypt.Dencrypt(sent));
        assertNull(MessageEncrypt.Dencrypt(forged));
        // Flipping one bit near the end must also make Dencrypt return null.
        sent[sent.length - 6] ^= 1;
        assertNull(MessageEncrypt.Dencrypt(sent));
    }

    @Test
    public void mainPrintsTheDecryptedDemoText() {
        assertEquals("1234567890abcdefghijk", SystemOut.lastLine(() -> MessageEncrypt.main(new String[0])));
        assertEquals("1234567890abcdefghijk",
                SystemOut.lastLine(() -> cn.com.cydanex.ss.message.MessageEncrypt.main(new String[0])));
    }
}
