/*
 * Tests for the crypto helpers: the published SM3 and SM4 test vectors through every wrapper, the
 * SmTest passcode functions, PIN-protected private data and PIN change, Base64 edge cases, and a
 * full run of SmTest.main.
 */
package cn.com.cydanex.ia.message.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.cydanex.SystemOut;
import cn.com.cydanex.token.lg.impl.SM3;
import cn.fenvibex.yuntoken.app.util.SM4;

import org.junit.Test;

public class CryptoTest {

    @Test
    public void sm3AndSm4GiveTheStandardVectors() {
        byte[] abc = "abc".getBytes();
        byte[] digest = new byte[32];
        // "abc" is the SM3 example message. Sm3.csum, SM3.sm3_csum, and csum_ex split over "a" and
        // "bc" must all give the same digest.
        Sm3.csum(abc, 3, digest);
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", Base16.encode(digest));
        byte[] other = new byte[32];
        SM3.sm3_csum(abc, 3, other, true);
        assertArrayEquals(digest, other);
        Sm3.csum_ex("a".getBytes(), 1, "bc".getBytes(), 2, other);
        assertArrayEquals(digest, other);

        // The SM4 example uses the same 16 bytes as both key and plaintext.
        byte[] block = Base16.decode("0123456789ABCDEFFEDCBA9876543210");
        // The mode value does not change the result.
        Sm4 sm4 = new Sm4(Mem.ba2ia(block, 16, true), 1);
        byte[] cipher = sm4.Encrypt(block);
        assertEquals("681EDF34D206965E86B3E94F536E4246", Base16.encode(cipher));
        assertArrayEquals(block, sm4.Decrypt(cipher));
        // The byte-key SM4 wrapper must match the int-key Sm4.
        assertArrayEquals(cipher, new SM4(block, 1).Encrypt(block));
    }

    @Test
    public void passcodesFollowTheStepAndTheRealTimeCounter() {
        SmTest.Init(SmTest.g_initCode, SmTest.g_sCode, SmTest.g_aCode);
        assertEquals(60, SmTest.g_Step);
        assertEquals(9, SmTest.g_MAXERROR);
        // With a 60-second step, 12360 and 12419 fall in the same step (integer division by 60
        // gives 206 for both), while 12420 starts step 207.
        int first = SmTest.GenPasscode(12360);
        assertEquals(first, SmTest.GenPasscode(12419));
        assertNotEquals(first, SmTest.GenPasscode(12420));
        // Ten real-time passcodes for one time give last digits 0 to 9 in turn; the eleventh call
        // for that time returns -1.
        for (int lc = 0; lc < 10; lc++) {
            assertEquals(lc, SmTest.GenRTPasscode(12420) % 10);
        }
        assertEquals(-1, SmTest.GenRTPasscode(12420));
        // Different challenges must give different passcodes for the same time.
        assertNotEquals(SmTest.GenCHPasscode(12420, "1".getBytes(), 1), SmTest.GenCHPasscode(12420, "2".getBytes(), 1));
    }

    @Test
    public void privateDataDecryptsUnderItsPinAlsoAfterChangePin() {
        byte[] plain = new byte[48];
        // 35 data bytes, 1 to 35, sit in a 48-byte buffer whose tail stays zero. Decryption is
        // expected to give all 48 bytes: the data rounded up to whole 16-byte blocks (35 → 48).
        for (int i = 0; i < 35; i++) plain[i] = (byte) (i + 1);
        byte[] pin = "123456".getBytes();
        byte[] enc = new byte[128];
        int len = SmTest.EnPrivate(plain, 35, enc, pin, SmTest.g_SALT);
        assertEquals(100, len);
        byte[] dec = new byte[128];
        assertEquals(48, SmTest.DePrivate(enc, len, dec, pin));
        assertArrayEquals(plain, Mem.sub_array(dec, 0, 48));

        byte[] changed = new byte[128];
        byte[] newPin = "111111".getBytes();
        // ChangePIN re-encrypts for the new PIN and keeps the length at 100.
        assertEquals(100, SmTest.ChangePIN(pin, newPin, enc, len, changed));
        SmTest.DePrivate(changed, 100, dec, newPin);
        assertArrayEquals(plain, Mem.sub_array(dec, 0, 48));
        // The old PIN no longer yields the data; only the bytes are compared, and the return value
        // is not checked.
        SmTest.DePrivate(changed, 100, dec, pin);
        assertFalse(java.util.Arrays.equals(plain, Mem.sub_array(dec, 0, 48)));

        // One flipped bit in the first byte makes DePrivate return -1 instead of decrypting.
        changed[0] ^= 1;
        assertEquals(-1, SmTest.DePrivate(changed, 100, dec, newPin));
    }

    @Test
    public void base64DecodesNothingFromNothingAndRefusesOtherCharacters() {
        assertArrayEquals("ABCDEFG".getBytes(), Base64.decode(Base64.encode1("ABCDEFG".getBytes())));
        assertEquals(0, Base64.decode("").length);
        // A line break in the input is not accepted, and decode throws.
        assertThrows(RuntimeException.class, () -> Base64.decode("QUJD\nREVG"));
    }

    @Test
    public void smTestMainRunsThrough() {
        String out = SystemOut.of(() -> SmTest.main(new String[0]));
        // The output must lack the decryption-failure message and must include the line for
        // decrypting 48(35) bytes under the new PIN.
        assertFalse(out.contains("解密失败"));
        assertTrue(out.contains("新PIN，解密数据(48(35)字节)"));
    }
}
