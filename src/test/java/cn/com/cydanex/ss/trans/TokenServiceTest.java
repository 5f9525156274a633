package cn.com.cydanex.ss.trans;

import static org.junit.Assert.assertEquals;

import cn.com.cydanex.ia.trans.TokenServerStandIn;
import cn.com.cydanex.ss.bean.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TokenServiceTest {
    private TokenServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = TokenServerStandIn.start(0);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void plainAndEncryptedCallsGetTheirAnswer() throws Exception {
        Result plain = new TokenService("127.0.0.1", server.getPort()).query("device", "SN-PLAIN");
        assertEquals(3000000, plain.getRetCode());
        assertEquals("SN-PLAIN", plain.getAttribute(1));

        String[] keys = cn.com.cydanex.ia.trans.TokenService.getClientKey("127.0.0.1", server.getPort(), 3000,
                "1234567890123456", "public key");
        TokenService encrypted = new TokenService("127.0.0.1", server.getPort(), 3000, keys[1], keys[2]);
        Result answer = encrypted.verify("device", "SN-SECRET", "123456", "pin", "transfer 100");
        assertEquals(3000000, answer.getRetCode());
        assertEquals("transfer 100", answer.getAttribute(8));
    }

    @Test
    public void unreachableServerGives3009999() throws Exception {
        int port = server.getPort();
        server.close();
        assertEquals(3009999, new TokenService("127.0.0.1", port, 1000).query("device", "SN").getRetCode());
    }
}
