package cn.fenvibex.yuntoken.app.util;

import cn.com.cydanex.ia.message.encrypt.Mem;
import cn.com.cydanex.ia.message.encrypt.Sm4;

import java.util.Arrays;

/**
 * SM4 with a byte key, as the app keeps its seed: a key shorter than 16 bytes is padded with
 * zeros. The work is Sm4's.
 */
public class SM4 {
    private final Sm4 sm4;

    public SM4(byte[] key, int mode) {
        sm4 = new Sm4(Mem.ba2ia(Arrays.copyOf(key, 16), 16, true), mode);
    }

    public byte[] Encrypt(byte[] in) {
        return sm4.Encrypt(in);
    }

    public byte[] Decrypt(byte[] in) {
        return sm4.Decrypt(in);
    }
}
