/*
 * Converts between bytes, hex text and integers in fixed byte orders. It also builds the token's
 * keyed-hash, one-time-password and key-derivation routines on SHA-1, SM3, MD5 and AES. The HMAC
 * methods feed the HOTP truncation methods and the PBKDF2-style derivations, which call a
 * per-block helper once per output block and copy each result into the caller's key array. Several
 * methods write into arrays the caller passes in, so the caller sets the output length. The only
 * shared mutable state is the lazily created MD5 digest used by the CHAP-style check.
 */
package cn.fenvibex.yuntoken.app.util;

import cn.com.cydanex.ia.message.encrypt.Mem;
import cn.com.cydanex.token.lg.LgTokenException;
import cn.com.cydanex.token.lg.impl.SM3;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 说明：
 * 字节、Hex与整数之间的转换函数，以及SHA1/SM3相关的校验、口令与密钥派生算法。
 */
public class BUtil {
    /**
     * SHA-1 output length in bytes; it sizes the PBKDF2 blocks and the key and text buffers of the
     * pass-based derivation.
     */
    private static final int SHA1_DIGESTSIZE = 20;
    /**
     * SM3 output length in bytes; it sizes the SM3 derivation blocks and digest buffers.
     */
    private static final int SM3_DIGESTSIZE = 32;

    // Hex字符数组
    private static final char[] HEX = {'0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',};

    /**
     * Indexed by the wanted digit count to get the modulus 10^digits, so digits may be 0 to 8; a
     * value of 6 gives 1000000.
     */
    private static final int[] DIGITS_POWER = {
            1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    //--------------------------------------------------------------------------------------------//
    //                                    Hex与byte,int的转换函数                                //
    //--------------------------------------------------------------------------------------------//

    /**
     * 大写Hex转byte[],长度固定为length,从字符串末尾开始填充到数组末尾;
     * 用于Hex字符串需要补齐0前缀的情形,即16进制"12"->byte[]{0x00,0x00,...,0x12};
     * ex代表扩展；
     *
     * @param s
     * @return
     */
    static byte[] hex2bytes_ex(String s, int len) {
        // Fills the array from its last byte backwards, taking two characters from the end of the
        // string per byte, so a short string leaves leading zero bytes. With len 3, "12" gives
        // {0x00,0x00,0x12}; with len 2, odd-length "123" gives {0x01,0x23}. A longer string keeps
        // only its last 2*len characters.
        byte[] temp = new byte[len];
        String cstr = s.toUpperCase();
        int i = temp.length - 1;
        int j = cstr.length() - 1;
        for (; i >= 0; i--) {
            if (j >= 0) {
                // The first character read for a byte is its low nibble; a '.' counts as 0xA and
                // any other non-hex character counts as 0.
                char c = cstr.charAt(j);
                if (c >= '0' && c <= '9')
                    temp[i] = (byte) (c - '0');
                else if (c >= 'A' && c <= 'F')
                    temp[i] = (byte) (c - 'A' + 10);
                else if (c == '.')
                    temp[i] = (byte) 0xa;
                else
                    temp[i] = (byte) 0x0;

                // The next character, if one remains, fills the high nibble, so j moves down twice
                // for each filled byte.
                if ((--j) >= 0) {
                    c = cstr.charAt(j);
                    if (c >= '0' && c <= '9')
                        temp[i] |= ((c - '0') << 4);
                    else if (c >= 'A' && c <= 'F')
                        temp[i] |= ((c - 'A' + 10) << 4);
                    else if (c == '.')
                        temp[i] |= 0xa0;
                    j--;
                }
            } else {
                // Once the string is used up, the remaining leading bytes are set to zero.
                temp[i] = 0;
            }
        }
        return temp;
    }

    /**
     * 将byte[]偏移offset长度的len位字节右循环移count位
     *
     * @param b      目标byte数组
     * @param offset 相对于数组开头的偏移字节数,不能超过b的长度
     * @param len    需要移动的字节数
     * @param count  滚动移位的位数
     */
    static void loopRightMove(byte[] b, int offset, int len, int count) {
        // Rotates whole bytes, not bits. The range is copied first so that writing into b cannot
        // overwrite bytes not yet moved. The byte at relative index k goes to (k + count) mod len,
        // so {A,B,C} with count 1 becomes {C,A,B}. len must be positive, since count % len divides
        // by it.
        byte[] temp = java.util.Arrays.copyOfRange(b, offset, offset + len);
        for (int i = offset, pos = count % len; i < offset + len; i++) {
            // pos starts below len and grows by one per step, so one subtraction wraps it back
            // into range.
            if (pos >= len) pos -= len;
            b[pos + offset] = temp[i - offset];
            pos++;
        }
    }

    /**
     * 将4字节byte[]按小端序转成int,即b[offset+3]为最高字节.
     *
     * @param b 需要转换的byte数组
     * @return 返回int
     */
    static int bytes2int1(byte[] b, int offset) {
        // Reads b[offset+3] first and shifts it up as each lower byte is ORed in, so
        // {0x01,0x00,0x00,0x00} gives 1.
        int mask = 0xff;
        int temp = 0;
        int res = 0;
        for (int i = 0; i < 4; i++) {
            res <<= 8;
            temp = b[offset + 3 - i] & mask;
            res |= temp;
        }
        return res;
    }

    /**
     * 将4字节byte[]按大端序转成int,即b[offset]为最高字节.
     *
     * @param b 需要转换的byte数组
     * @return 返回int
     */
    static int bytes2int(byte[] b, int offset) {

        // The first byte needs no mask because shifting it left by 24 pushes its sign-extension
        // bits out of the int. The others are masked so they cannot set high bits.
        // {0x00,0x00,0x01,0x02} gives 258.
        return (b[offset + 0] << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    /**
     * Reads four big-endian bytes as an unsigned value. Masking the shifted first byte with
     * 0xFFFFFFFFL clears its sign extension, so {0xFF,0x00,0x00,0x01} gives 4278190081 rather than
     * a negative number.
     */
    static long u4bytes2long(byte[] b, int offset) {
        return ((long) b[offset + 0] << 24) & 0xFFFFFFFFL |
                (b[offset + 1] & 0xFF) << 16 |
                (b[offset + 2] & 0xFF) << 8 |
                b[offset + 3] & 0xFF;
    }


    /**
     * Writes the low 32 bits of x big-endian into b at offset and drops the higher bits, so
     * 0x100000002 writes {0,0,0,2}.
     */
    static void long2u4bytes(long x, byte[] b, int offset) {
        b[offset] = (byte) (x >> 24);
        b[offset + 1] = (byte) (x >> 16);
        b[offset + 2] = (byte) (x >> 8);
        b[offset + 3] = (byte) x;
    }

    /**
     * Writes the high 32 bits of x big-endian, the upper-half counterpart of long2u4bytes.
     */
    static void long2u4bytesHigh(long x, byte[] b, int offset) {
        b[offset] = (byte) (x >> 56);
        b[offset + 1] = (byte) (x >> 48);
        b[offset + 2] = (byte) (x >> 40);
        b[offset + 3] = (byte) (x >> 32);
    }

    /**
     * Returns the low 32 bits of x as a new 4-byte big-endian array.
     */
    public static byte[] long2u4bytes(long x) {
        byte[] b = new byte[4];
        long2u4bytes(x, b, 0);
        return b;
    }

    public static byte[] long2u4bytesHigh(long x) {
        byte[] b = new byte[4];
        long2u4bytesHigh(x, b, 0);
        return b;
    }

    /**
     * 将一个64位整数按大端序转换为8个字节,用于HMAC的输入数据
     *
     * @param l
     * @return
     */
    static byte[] long2bytes(long l) {
        // Fills from the last byte backwards, taking the lowest byte of l each time, so index 0
        // ends up with the most significant byte; 1 gives {0,0,0,0,0,0,0,1}.
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) l;
            l >>= 8;
        }
        return b;
    }

    /**
     * 将[0,1,2,3,4,5,6,7]byte[]转成long,高位->低位格式.
     * 用于取8字节表示的时间,变成long;
     */
    static long bytes2long(byte[] b, int offset) {
        // Each byte is widened to long and masked before shifting, so a negative byte cannot
        // spread sign bits over the higher bytes.
        return (((long) b[offset] & 0xff) << 56) |
                (((long) b[offset + 1] & 0xff) << 48) |
                (((long) b[offset + 2] & 0xff) << 40) |
                (((long) b[offset + 3] & 0xff) << 32) |
                (((long) b[offset + 4] & 0xff) << 24) |
                (((long) b[offset + 5] & 0xff) << 16) |
                (((long) b[offset + 6] & 0xff) << 8) |
                ((long) b[offset + 7] & 0xff);

    }

    /**
     * 将byte[]里的len位转换为long型,高位先存(低地址先存)
     *
     * @param b      byte数组
     * @param offset 偏移量(相对b的前几个)
     * @param len    要转换的字节数
     * @return
     */
    static long bytes2long(byte[] b, int offset, int len) {
        // Byte i goes to bit 8*(len-1-i), so the first byte is the most significant; {0x01,0x02}
        // with len 2 gives 258. With len 4 this reads one unsigned 32-bit word.
        long ret = 0;
        for (int i = 0; i < Math.min(len, 8); i++) {
            ret |= ((long) b[offset + i] & 0xff) << (8 * (len - 1 - i));
        }
        return ret;
    }

    /**
     * 将字节数组转换为int数组(每4字节转成一个int)
     *
     * @param bs 字节数组
     * @return
     */
    static int[] bytes2ints(byte[] bs) {
        // Each group of four bytes is read little-endian through bytes2int1; the length is
        // expected to be a multiple of 4.
        int len = bs.length;
        int[] is = new int[len / 4];
        for (int i = 0, j = 0; i < len; i += 4, j++) {
            is[j] = bytes2int1(bs, i);
        }
        return is;
    }


    /**
     * 讲一个int数组转成byte数组(每int转成4个byte)
     *
     * @param is 输入int数组
     * @return 返回byte数组
     */
    static byte[] ints2bytes(int[] is) {
        int len = is.length;
        byte[] targets = new byte[len * 4];
        // Writes each int big-endian, most significant byte first, so 0x01020304 gives {1,2,3,4}.
        for (int i = 0, j = 0; i < len; i++) {
            targets[j + 3] = (byte) (is[i] & 0xff);
            targets[j + 2] = (byte) ((is[i] >> 8) & 0xff);
            targets[j + 1] = (byte) ((is[i] >> 16) & 0xff);
            targets[j + 0] = (byte) (is[i] >>> 24);
            j += 4;
        }
        return targets;
    }

    /**
     * 不加0x的字符串
     *
     * @param b
     * @param offset
     * @param len
     * @return
     */
    static StringBuffer bytes2hex(byte[] b, int offset, int len) {
        // Emits two uppercase hex characters per byte, high nibble first, with no separator or
        // prefix; {0x0A,0xFF} gives "0AFF".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            sb.append(HEX[(b[offset + i] & 0xf0) >> 4])
                    .append(HEX[b[offset + i] & 0xf]);
        }
        return sb;

    }

    /**
     * 不加0x的字符串
     */
    static String bytes2hex(byte[] b) {
        return bytes2hex(b, 0, b.length).toString();
    }

    /**
     * Hex字符串转byte[]
     */
    static byte[] hex2bytes(String hex) {
        // Parses each pair of characters as one byte. An odd trailing character is ignored, and a
        // non-hex pair makes Integer.parseInt throw NumberFormatException.
        byte[] bts = new byte[hex.length() / 2];
        for (int i = 0, j = 0; j < bts.length; j++, i += 2) {
            bts[j] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bts;
    }

    /**
     * 把int放到4byte字节中（4字节，大端序）
     *
     * @param i
     * @param b
     * @param offset
     */
    static void int2bytes(int i, byte[] b, int offset) {
        b[offset] = (byte) (i >> 24);
        b[offset + 1] = (byte) (i >> 16);
        b[offset + 2] = (byte) (i >> 8);
        b[offset + 3] = (byte) i;
    }

    static byte[] int2bytes(int i) {
        byte[] b = new byte[4];
        int2bytes(i, b, 0);
        return b;
    }

    /**
     * 把int放置到2byte字节中
     *
     * @param i
     * @return
     */
    static byte[] int2bytes1(int i) {
        // Keeps only the low 16 bits of i, big-endian: 258 gives {0x01,0x02}.
        byte[] b = new byte[2];
        b[0] = (byte) (i >> 8);
        b[1] = (byte) i;
        return b;

    }


    /**
     * 根据密钥和盐产生密钥
     *
     * @param mk
     * @param salt
     * @param rc
     * @param u
     * @param b
     */
    private static void derive_u_sha1(byte[] mk, byte[] salt, int rc,
                                      byte[] u, int b) {
        // Computes one PBKDF2-style block into u. The first HMAC input is salt followed by the
        // 4-byte big-endian block index b; each later round hashes the previous output and XORs it
        // into u. With rc of 1 or less only the first HMAC counts. u must hold at least 20 bytes.
        int saltlen = salt.length;
        byte[] text = new byte[saltlen + 4];
        System.arraycopy(salt, 0, text, 0, saltlen);
        int2bytes(b, text, saltlen);

        byte[] temp = hmac_sha1(mk, text);
        System.arraycopy(temp, 0, u, 0, SHA1_DIGESTSIZE);
        // temp carries the previous round's output as the next input, while u accumulates the XOR
        // of all rounds.
        for (int i = 1; i < rc; i++) {
            byte[] k = hmac_sha1(mk, temp);
            for (int j = 0; j < SHA1_DIGESTSIZE; j++) {
                u[j] ^= k[j];
                temp[j] = k[j];
            }
        }
    }


    /**
     * Derives key by chained HMAC-SHA1: each round's output becomes the next key, and the previous
     * key becomes the next text. mk and salt are first cut or zero-padded to 20 bytes. The loop
     * starts at -1, so rot+1 rounds run; with rot 0 the result is one HMAC of the padded mk over
     * the padded salt. The first key.length bytes of the last output are copied out.
     */
    static void GenKeyByPass(byte[] mk, byte[] salt, int rot, byte[] key) {
        byte[] pKey = new byte[SHA1_DIGESTSIZE];
        byte[] pText = new byte[SHA1_DIGESTSIZE];

        // Zero-filled so that a short mk leaves trailing zeros in the 20-byte key; pText is a
        // fresh array and already zero.
        Mem.memset(pKey, (byte) 0);
        if (mk.length < SHA1_DIGESTSIZE) {
            Mem.memcpy(pKey, mk, mk.length);
        } else {
            Mem.memcpy(pKey, mk, SHA1_DIGESTSIZE);
        }

        if (salt.length < SHA1_DIGESTSIZE) {
            Mem.memcpy(pText, salt, salt.length);
        } else {
            Mem.memcpy(pText, salt, SHA1_DIGESTSIZE);
        }
        byte[] pTmp = new byte[SHA1_DIGESTSIZE];
        byte[] pHash;
        for (int i = -1; i < rot; i++) {
            pHash = hmac_sha1(pKey, pText);
            // The swap makes the new hash the key and the old key the text for the next round.
            pTmp = pHash;
            pText = pKey;
            pKey = pTmp;
        }
        Mem.memcpy(key, pTmp, key.length);
    }


    /**
     * 实现PBKDF2
     *
     * @param mk
     * @param salt
     * @param rc
     * @param key
     */
    static void derive_key_sha1(byte[] mk, byte[] salt, int rc, byte[] key) {
        // Splits the output into 20-byte blocks with indices starting at 1. The loop fills every
        // full block, then only lastBlockLen bytes of the final one are copied. For a 32-byte key,
        // blockCount is 2 and lastBlockLen is 12: block 1 fills bytes 0..19 and block 2 fills
        // bytes 20..31. key must be non-empty.
        int keylen = key.length;
        byte[] u = new byte[SHA1_DIGESTSIZE];
        int blockCount;
        if (keylen % SHA1_DIGESTSIZE != 0)
            blockCount = (keylen / SHA1_DIGESTSIZE) + 1;
        else
            blockCount = (keylen / SHA1_DIGESTSIZE);

        // Lies between 1 and 20; a key length that is a multiple of 20 gives a full last block.
        int lastBlockLen = keylen - SHA1_DIGESTSIZE * (blockCount - 1);


        for (int i = 1, offset = 0; i < blockCount; i++, offset += SHA1_DIGESTSIZE) {
            derive_u_sha1(mk, salt, rc, u, i);
            System.arraycopy(u, 0, key, offset, SHA1_DIGESTSIZE);
        }
        int i = blockCount;// 最后一轮
        int offset = (i - 1) * SHA1_DIGESTSIZE;// 最后一轮初始偏移量
        derive_u_sha1(mk, salt, rc, u, i);
        System.arraycopy(u, 0, key, offset, lastBlockLen);
    }


    /**
     * AES: 密钥长度为16字节时为128bit｜密钥长度为32字节时为256bit.<br>
     * 使用CBC模式且不填充,输入长度需为16字节的整数倍.<br>
     *
     * @param key    密钥
     * @param iv     向量
     * @param itext  输入数据
     * @param mode 模式:加密Cipher.ENCRYPT_MODE; 解密Cipher.DECRYPT_MODE
     * @return 返回运算结果
     */
    static byte[] aes_cbc(byte[] key,
                          byte[] iv,
                          byte[] itext,
                          int mode) {

        // Any failure, including a bad key or IV length, is rethrown unchecked as
        // RuntimeException.
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
            // mode=Cipher.ENCRYPT_MODE: 加密; =Cipher.DECRYPT_MODE: 解密
            cipher.init(mode, skeySpec, ivParamSpec);
            return cipher.doFinal(itext);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    //--------------------------------------------------------------------------------------------//
    //                                    SHA1/SM3校验函数及优化                                  //
    //--------------------------------------------------------------------------------------------//

    /**
     * 根据密钥和数据计算hmac-sha1,密钥超过64字节时先做sha1。
     *
     * @param key
     * @param text
     * @return
     */
    static byte[] hmac_sha1(byte[] key, byte[] text) {
        try {
            // Builds HMAC by hand over a 64-byte block: the result is SHA-1(opad || SHA-1(ipad ||
            // text)), where the pads are the key XORed with 0x36 and 0x5C.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] ipad = new byte[64];
            byte[] opad = new byte[64];
            if (key.length > 64) {
                key = md.digest(key);
                md.reset();
            }
            int i;
            for (i = 0; i < key.length; i++) {
                ipad[i] = (byte) (key[i] ^ 0x36);
                opad[i] = (byte) (key[i] ^ 0x5C);
            }
            // Positions past the key act as zero key bytes, so their pad value is the constant
            // itself.
            while (i < 64) {
                ipad[i] = 0x36;
                opad[i] = 0x5C;
                i++;
            }
            md.update(ipad);
            // digest(text) finishes the inner hash over ipad followed by text.
            byte[] temp = md.digest(text);
            md.reset();
            md.update(opad);
            return md.digest(temp);
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-1 provider is rethrown as LgTokenException.
            throw new LgTokenException(e);
        }
    }

    /**
     * hmac-sm3认证
     *
     * @param key
     * @param text
     * @return
     */
    static byte[] hmac_sm3(byte[] key, byte[] text) {
        // Uses the same HMAC construction as hmac_sha1 but over SM3, writing pad and message into
        // one buffer and hashing its leading bytes. The key is not hashed first, so it must be at
        // most 64 bytes. tmp's 256 bytes leave room for at most 192 bytes of text.
        byte[] ipad = new byte[64];
        byte[] opad = new byte[64];
        byte[] tmp = new byte[256];
        byte[] digest = new byte[32];

        int i;
        for (i = 0; i < key.length; i++) {
            ipad[i] = (byte) (key[i] ^ 0x36);
            opad[i] = (byte) (key[i] ^ 0x5C);
        }
        // 不足64字节(块长度)的部分填充
        while (i < 64) {
            // ipad and opad start at zero, so the XOR here yields the plain 0x36 and 0x5C fill.
            ipad[i] ^= 0x36;
            opad[i] ^= 0x5C;
            i++;
        }
        System.arraycopy(ipad, 0, tmp, 0, 64);
        System.arraycopy(text, 0, tmp, 64, text.length);
        SM3.sm3_csum(tmp, 64 + text.length, digest, true);

        // The outer pass reuses tmp, overwriting its first 96 bytes with opad followed by the
        // 32-byte inner digest.
        System.arraycopy(opad, 0, tmp, 0, 64);
        System.arraycopy(digest, 0, tmp, 64, 32);
        SM3.sm3_csum(tmp, 64 + 32, digest, true);
        return digest;
    }

    /**
     * 基于hmac-sha1计算HOTP,返回digits位的口令
     *
     * @param key
     * @param text
     * @param digits
     * @return
     */
    static int hotp_sha1(byte[] key, byte[] text, int digits) {
        // Truncates the 20-byte HMAC. The low four bits of the last byte pick an offset from 0 to
        // 15, and the four bytes there are read big-endian with the top bit cleared, so the value
        // is non-negative. The remainder modulo 10^digits is the password. If the last byte is
        // 0x2A, the offset is 10 and bytes 10..13 are used.
        byte[] temp = hmac_sha1(key, text);
        int offset = temp[19] & 0x0f;
        int otp = ((temp[offset] & 0x7f) << 24) |
                ((temp[offset + 1] & 0xff) << 16) |
                ((temp[offset + 2] & 0xff) << 8) |
                ((temp[offset + 3] & 0xff));
        return otp % DIGITS_POWER[digits];
    }

    /**
     * sm3
     */
    static byte[] sm3(byte[] text) {
        byte[] digest = new byte[SM3_DIGESTSIZE];
        SM3.sm3_csum(text, text.length, digest, true);
        return digest;
    }

    /**
     * 动态密码
     * @param key
     * @param t
     * @param c
     * @param QR
     * @param digits
     * @return
     */
    public static int sm3_DPasswd (byte[] key, long t, Integer c, byte[] QR, int digits) {
        // Encodes t as 8 big-endian bytes and c, when present, as 4 big-endian bytes for the
        // byte-array overload; a null c leaves the counter out of the input.
        return c==null ?
                sm3_DPasswd(key, long2bytes(t), null, QR, digits)
                : sm3_DPasswd(key, long2bytes(t), int2bytes(c), QR, digits);
    }

    /**
     * 动态密码
     * @param key
     * @param t
     * @param c
     * @param QR
     * @param digits
     * @return
     */
    public static int sm3_DPasswd (byte[] key, byte[] t, byte[] c, byte[] QR, int digits) {
        // The password is SM3(key || ID), where ID joins T, C and Q in that order. Any of them may
        // be absent, but not all three. ID is zero-padded to at least 16 bytes. The key must be at
        // least 16 bytes, T exactly 8 and C exactly 4.
        if (key==null || key.length<16)
            throw new IllegalArgumentException("Parameters [KEY] length is not correct.");
        if (t==null && c==null && QR==null)
            throw new IllegalArgumentException("Parameters [KEY|T|C|Q] can't all is empty.");
        if (t!=null && t.length!=8)
            throw new IllegalArgumentException("Parameters [T] length is not correct.");
        if (c!=null && c.length!=4)
            throw new IllegalArgumentException("Parameters [C] length is not correct.");

        byte[] sm_id = Mem.append(t, c, QR);
        if (sm_id==null) {
            throw new IllegalArgumentException("Parameters [ID(T|C|Q)] length is not correct.");
        } else {
            // 不足16字节时补0
            if (sm_id.length<16)
                sm_id = Mem.append(sm_id, new byte[16-sm_id.length]);
        }

        byte[] sm_i = Mem.append(key, sm_id); //key+sm_id;
        byte[] digest = new byte[32];
        SM3.sm3_csum(sm_i, sm_i.length, digest, true);

        // Sums the digest as eight big-endian unsigned 32-bit words; each is below 2^32, so the
        // total fits a long.
        long otp = bytes2long(digest, 0, 4) + bytes2long(digest, 4, 4)
                 + bytes2long(digest, 8, 4) + bytes2long(digest, 12, 4)
                 + bytes2long(digest, 16, 4) + bytes2long(digest, 20, 4)
                 + bytes2long(digest, 24, 4) + bytes2long(digest, 28, 4);

        // Keeps the low 32 bits of the sum, then reduces it to digits decimal places. Math.pow
        // makes the first remainder a double before the cast. With digits 6 the result is below
        // 1000000.
        return (int) ((otp % Math.pow(2, 32)) % DIGITS_POWER[digits]);
    }

    /**
     * Works like hotp_sha1 over HMAC-SM3, except the offset is the last digest byte masked with
     * 0x1b. That gives 0 to 27, so the four bytes read stay inside the 32-byte digest.
     */
    static int hotp_sm3(byte[] key, byte[] text, int digits) {
        byte[] temp = hmac_sm3(key, text);
        int offset = temp[31] & 0x1b;
        int otp = ((temp[offset] & 0x7f) << 24) |
                ((temp[offset + 1] & 0xff) << 16) |
                ((temp[offset + 2] & 0xff) << 8) |
                ((temp[offset + 3] & 0xff));
        return otp % DIGITS_POWER[digits];
    }

    /**
     * sha1
     */
    static byte[] sha1(byte[] text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return md.digest(text);
        } catch (NoSuchAlgorithmException e) {
            throw new LgTokenException(e);
        }
    }

    /**
     * sha1
     */
    static byte[] sha1(byte[] text, int offset, int len) {
        // Hashes only the len bytes of text starting at offset.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(text, offset, len);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new LgTokenException(e);
        }
    }

    /**
     * Performs the same computation as hotp_sm3, step for step.
     */
    static int gethotpvalue_sm3(byte[] key, byte[] text, int digits) {
        byte[] temp = hmac_sm3(key, text);
        int offset = temp[31] & 0x1b;
        int otp = ((temp[offset] & 0x7f) << 24) |
                ((temp[offset + 1] & 0xff) << 16) |
                ((temp[offset + 2] & 0xff) << 8) |
                ((temp[offset + 3] & 0xff));
        return otp % DIGITS_POWER[digits];
    }

    /**
     * 基于SM3的PBKDF2算法
     *
     * @param mk
     * @param salt
     * @param rc
     * @param key
     */
    static void derive_key_sm3(byte[] mk, byte[] salt, int rc, byte[] key) {
        // SM3 counterpart of derive_key_sha1 with 32-byte blocks: L is the rounded-up block count
        // and R the length of the last block. A 40-byte key gives L 2 and R 8, so block 1 fills
        // bytes 0..31 and block 2 fills bytes 32..39.
        byte[] u = new byte[SM3_DIGESTSIZE];
        int dklen = key.length;
        // 1)算出需要轮算的次数
        int L;
        int R;
        if (dklen % SM3_DIGESTSIZE != 0) {
            L = (dklen / SM3_DIGESTSIZE) + 1;
        } else {
            L = (dklen / SM3_DIGESTSIZE);
        }
        R = dklen - SM3_DIGESTSIZE * (L - 1);

        // 2)循环进行迭代
        int offset = 0;
        int b = 1;
        for (; b < L; b++, offset += SM3_DIGESTSIZE) {
            derive_u_sm3(mk, salt, rc, u, b);
            //offset 为偏移量
            System.arraycopy(u, 0, key, offset, SM3_DIGESTSIZE);
        }
        // After the loop, b equals L and offset points at the last block, so only R bytes of it
        // are copied.
        derive_u_sm3(mk, salt, rc, u, b);
        System.arraycopy(u, 0, key, offset, R);

    }


    /**
     * 按照密钥和轮算次数进行运算
     *
     * @param mk
     * @param salt
     * @param rc
     * @param u
     * @param b
     */
    private static void derive_u_sm3(byte[] mk, byte[] salt, int rc,
                                     byte[] u, int b) {
        // Builds salt followed by a 4-byte counter whose only set byte is the last one, taken from
        // b, so the index is stored modulo 256. It then XOR-accumulates rc rounds of HMAC-SM3 into
        // u, each round hashing the previous output kept in j.
        byte[] INIT = new byte[salt.length + 4];
        byte[] counter = new byte[4];
        counter[3] = (byte) b;
        // 4byte的int轮算数
        System.arraycopy(salt, 0, INIT, 0, salt.length);
        System.arraycopy(counter, 0, INIT, salt.length, 4);
        byte[] j = hmac_sm3(mk, INIT);
        System.arraycopy(j, 0, u, 0, SM3_DIGESTSIZE);
        // 从1开始迭代
        for (int c = 1; c < rc; c++) {
            byte[] k = hmac_sm3(mk, j);
            for (int i = 0; i < SM3_DIGESTSIZE; i++) {
                u[i] ^= k[i];
                j[i] = k[i];
            }
        }
    }

    /**
     * Checks a CHAP-style response. chapPwd is "0x"-prefixed hex whose first byte is the
     * identifier. The expected value is that identifier followed by MD5(identifier || prn bytes ||
     * decoded challenge), and the whole decoded chapPwd must equal those 17 bytes. The method is
     * synchronized because it resets and reuses the one shared MD5 instance.
     */
    static synchronized boolean checkmd5(String chapChallenge, String chapPwd, String prn) {

        byte chapIdentifier = hexStringToByte(chapPwd)[0];
        byte[] chapPassword = new byte[17];
        chapPassword[0] = chapIdentifier;
        MessageDigest md5 = getMd5Digest();
        md5.reset();
        md5.update(chapIdentifier);
        // prn is encoded with the platform default charset.
        md5.update(prn.getBytes());
        byte[] ccb = BUtil.hexStringToByte(chapChallenge);

        byte[] hash = md5.digest(ccb);
        System.arraycopy(hash, 0, chapPassword, 1, 16);
        return java.util.Arrays.equals(hexStringToByte(chapPwd), chapPassword);
    }

    /**
     * Creates the MD5 digest on the first call and returns that same instance afterwards.
     */
    protected static MessageDigest getMd5Digest() {
        if (md5Digest==null)
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("md5 digest not available", nsae);
        }
        return md5Digest;
    }
    /**
     * Shared across calls; checkmd5 resets it before each use.
     */
    static private MessageDigest md5Digest = null;

    //-----------------------------------------------
    public static String getHexString(byte[] data) {
        // Produces lowercase hex with a "0x" prefix and two digits per byte; a null array gives
        // just "0x", and {0x0A} gives "0x0a".
        StringBuffer hex = new StringBuffer("0x");
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                String digit = Integer.toString(data[i] & 0xff, 16);
                if (digit.length() < 2) {
                    hex.append('0');
                }
                hex.append(digit);
            }
        }
        return hex.toString();
    }


    /**
     * hexString(带0x前缀) to byte[]
     *
     * @param hex
     * @return
     */
    public static byte[] hexStringToByte(String hex) {
        // Drops the first two characters as the prefix without checking them, then decodes pairs
        // case-insensitively; an odd trailing character is ignored.
        String s = hex.substring(2);
        int len = (s.length() / 2);
        byte[] result = new byte[len];
        char[] achar = s.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (toByte(achar[pos]) * 16 + toByte(achar[pos + 1]));
            int i1 = result[i];
            if (i1 > 127) {
                i1 -= 256;
            }
            result[i] = (byte) i1;
        }
        return result;
    }

    private static int toByte(char c) {
        // Looks up the hex digit value case-insensitively; a non-hex character gives -1.
        return "0123456789ABCDEF".indexOf(("" + c).toUpperCase()
                .charAt(0));
    }


    // hexString to byte[], 空串或null时返回null
    public static byte[] hexStringToBytes(String hexString) {
        // Decodes unprefixed hex in either case; an odd trailing character is ignored.
        byte[] d= null;
        if (hexString == null || hexString.equals("")) {
        } else {
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            d = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }
        }
        return d;
    }

    private static byte charToByte(char c) {
        // Expects an uppercase character, which the caller ensures by upper-casing first; any
        // other character gives -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    //-----------------------------------------------

    public static byte[] join(byte[] b1, byte[] b2) {
        // Returns a new array holding b1 then b2; neither may be null.
        byte[] b = new byte[b1.length + b2.length];
        System.arraycopy(b1, 0, b, 0, b1.length);
        System.arraycopy(b2, 0, b, b1.length, b2.length);
        return b;
    }

    /**
     * Pads b to at least min bytes with filler m: is true pads after the data, and false pads
     * before it. An array already min bytes or longer is returned as the same object, and null or
     * empty input gives min copies of m. {1,2} with min 4, m 0 and is false gives {0,0,1,2}.
     */
    public static final byte[] makeUp(byte[] b, int min, byte m, boolean is) {
        byte[] b1 = null;
        if (b == null || b.length == 0) {
            b1 = new byte[min];
            for (int i = 0; i < b1.length; i++)
                b1[i] = m;
        } else {
            if (b.length >= min)
                b1 = b;
            else {
                b1 = new byte[min];
                if (is) {
                    System.arraycopy(b, 0, b1, 0, b.length);
                    for (int i = b.length; i < b1.length; i++)
                        b1[i] = m;
                } else {
                    for (int i = 0; i < min - b.length; i++)
                        b1[i] = m;
                    System.arraycopy(b, 0, b1, min - b.length, b.length);
                }
            }
        }
        return b1;

    }

    /**
     * Writes the low 16 bits of i big-endian into the first two bytes of a 4-byte array; the last
     * two bytes stay zero.
     */
    static byte[] short2bytes(int i) {
        byte[] b = new byte[4];
        b[0] = (byte) (i >> 8);
        b[1] = (byte) i;
        return b;
    }

    /**
     * Reads the first two bytes big-endian; the low byte is masked so its sign cannot clear the
     * high byte.
     */
    static short bytes2Short(byte[] b) {
        return (short) (b[0] << 8 | b[1] & 0xff);
    }

}
