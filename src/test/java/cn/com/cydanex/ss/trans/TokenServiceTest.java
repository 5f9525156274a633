/*
 * Tests for the ss TokenService against a TokenServerStandIn started before and closed after each
 * test. They cover plain and encrypted calls, a reply that arrives in small pieces, attribute
 * names, and the error code for a closed port.
 */
package cn.com.cydanex.ss.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.com.cydanex.ia.trans.TokenServerStandIn;
import cn.com.cydanex.ss.bean.Result;
import cn.com.cydanex.ss.message.Message;
import cn.com.cydanex.ss.message.Response;
import cn.com.cydanex.ss.message.impl.BinBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TokenServiceTest {
    private TokenServerStandIn server;

    @Before
    public void startServer() throws Exception {
        // Port 0 gives each test a free port, so tests do not share a server.
        server = TokenServerStandIn.start(0);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void plainAndEncryptedCallsGetTheirAnswer() throws Exception {
        // The two-argument constructor sends without encryption; attribute 1 echoes the serial.
        Result plain = new TokenService("127.0.0.1", server.getPort()).query("device", "SN-PLAIN");
        assertEquals(3000000, plain.getRetCode());
        assertEquals("SN-PLAIN", plain.getAttribute(1));

        // Keys obtained with the ia client's getClientKey are used by the ss client.
        String[] keys = cn.com.cydanex.ia.trans.TokenService.getClientKey("127.0.0.1", server.getPort(), 3000,
                "1234567890123456", "public key");
        TokenService encrypted = new TokenService("127.0.0.1", server.getPort(), 3000, keys[1], keys[2]);
        Result answer = encrypted.verify("device", "SN-SECRET", "123456", "pin", "transfer 100");
        assertEquals(3000000, answer.getRetCode());
        // Attribute 8 returns the transaction text that was passed to verify.
        assertEquals("transfer 100", answer.getAttribute(8));
    }

    @Test
    public void replyArrivingInPiecesIsReadWhole() throws Exception {
        // The reply is built as the server would send it: a header carrying the body length, then
        // the BinBuffer body.
        Message reply = new Message().setData(1, "SN-PIECES");
        byte[] body = BinBuffer.encode(reply.get_params().toArray(), 256);
        reply.setContentLength(body.length);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        sent.write(reply.head_encode());
        sent.write(body);
        // Each read returns at most 5 bytes, so decode must keep reading until header and body are
        // complete.
        FilterInputStream pieces = new FilterInputStream(new ByteArrayInputStream(sent.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 5));
            }
        };
        // decode needs no connection, so port 0 is never used.
        assertEquals("SN-PIECES", new TokenService("127.0.0.1", 0).decode(pieces).getData(1));
    }

    @Test
    public void attributeNamesEndBeforeTrailingEmptySlots() {
        // With slots "a", null, null, the names stop at the last non-null slot, so only 0 is
        // listed.
        Iterator<Integer> names = new Result(new Response(new Message(Arrays.<Object>asList("a", null, null)))).getAttributeNames();
        assertEquals(Integer.valueOf(0), names.next());
        assertFalse(names.hasNext());
    }

    @Test
    public void unreachableServerGives3009999() throws Exception {
        int port = server.getPort();
        // Closing the server first makes the connection fail, which the client reports as 3009999
        // instead of throwing.
        server.close();
        assertEquals(3009999, new TokenService("127.0.0.1", port, 1000).query("device", "SN").getRetCode());
    }
}
