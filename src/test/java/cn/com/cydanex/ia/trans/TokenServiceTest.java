/*
 * End-to-end test of the ia TokenService against TokenServerStandIn. It gets a client key,
 * requests an activation code, then makes encrypted calls that activate a mobile token with a
 * wrong first password and query an unknown serial.
 */
package cn.com.cydanex.ia.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.com.cydanex.ia.bean.Result;

import org.junit.Test;

public class TokenServiceTest {

    @Test
    public void serverRejectsAWrongFirstPasswordAndUnknownSerials() throws Exception {
        // Port 0 lets the system choose a free port, read back with getPort; try-with-resources
        // stops the server at the end.
        try (TokenServerStandIn server = TokenServerStandIn.start(0)) {
            String[] keys = TokenService.getClientKey("127.0.0.1", server.getPort(), 3000, "1234567890123456", "key");
            assertNotNull(keys[2]);
            TokenService ts = new TokenService("127.0.0.1", server.getPort(), 3000, keys[1], keys[2]);
            Result code = ts.getMActivateCode("device", "1234567890", "SN00000000000009");
            assertEquals(3000000, code.getRetCode());
            // Attribute 31 carries the activation code, which is 16 characters long here.
            String activeCode = (String) code.getAttribute(31);
            assertEquals(16, activeCode.length());
            Result active = ts.mUserActive("device", "SN00000000000009", "1234567890", activeCode, "not a password");
            assertEquals(TokenServerStandIn.WRONG_PASSWORD, active.getRetCode());
            // An unknown serial gives NO_TOKEN rather than a connection error.
            assertEquals(TokenServerStandIn.NO_TOKEN, ts.gethostcode("device", "SN-UNKNOWN").getRetCode());
        }
    }
}
