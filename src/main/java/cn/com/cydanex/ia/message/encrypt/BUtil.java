/*
 * Supplies the byte-level helpers for the encryption package: big-endian conversions between bytes
 * and 32/64-bit numbers, hex text in two formats, HMAC-SHA1 and an iterated key derivation built
 * on it, raw AES-CBC, and a CHAP-style MD5 check. The derivation path goes from derive_key_sha1
 * through derive_u_sha1 to hmac_sha1. Block data for aes_cbc must already be a multiple of 16
 * bytes, which makeUp_16 can provide. getHexString and hexStringToByte share a "0x"-prefixed hex
 * format, which checkmd5 expects for its inputs. A single cached MD5 instance is shared through
 * getMd5Digest.
 */
package cn.com.cydanex.ia.message.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*** Binary utility object ***/

public class BUtil {

  private static final int SHA1_DIGESTSIZE = 20;
  private static final int SM3_DIGESTSIZE = 32;
  private static final char HEX[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
  private static final int DIGITS_POWER[] = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

  /**
   * Parses hex right-aligned, from the end of s, two characters per byte, and zero-fills the
   * leading bytes when s is short. '.' counts as digit 10, and any other non-hex character counts
   * as 0. Example: s="1F3", len=2 gives {0x01, 0xF3}.
   */
  static byte[] hex2bytes_ex(String s, int len) {
    int i, j;
    byte temp[] = new byte[len];
    String cstr = s.toUpperCase();
    char c;
    for (i = temp.length - 1, j = cstr.length() - 1; i >= 0; i--) {
      if (j >= 0) {
        c = cstr.charAt(j);
        if (c >= '0' && c <= '9') {
          temp[i] = (byte) (c - '0');
        } else if (c >= 'A' && c <= 'F') {
          temp[i] = (byte) (c - 'A' + 10);
        } else if (c == '.') {
          temp[i] = 10;
        } else {
          temp[i] = 0;
        }
        if (--j >= 0) {
          c = cstr.charAt(j);
          if (c >= '0' && c <= '9') {
            temp[i] |= ((c - '0') << 4);
          } else if (c >= 'A' && c <= 'F') {
            temp[i] |= ((c - 'A' + 10) << 4);
          } else if (c == '.') {
            temp[i] |= 0xa0;
          }
          j--;
        }
      } else {
        temp[i] = 0;
      }
    }
    return temp;
  }

  /**
   * Rotates the len bytes starting at offset right by count positions, in place. Example:
   * {1,2,3,4} with count 1 becomes {4,1,2,3}. len must be positive, because count % 0 throws
   * ArithmeticException.
   */
  static void loopRightMove(byte[] b, int offset, int len, int count) {
    byte[] tempBytes = copyOfRange(b, offset, offset + len);
    for (int i = 0, pos = count % len; i < len; i++) {
      if (pos >= len) {
        pos = pos - len;
      }
      b[pos + offset] = tempBytes[i];
      pos++;
    }
  }

  public static byte[] copyOfRange(byte[] original, int from, int to) {
    int newLength = to - from;
    if (newLength < 0) {
      throw new IllegalArgumentException(from + " > " + to);
    }
    byte[] copy = new byte[newLength];

    // When to runs past the end of original, only the available bytes are copied, and the rest of
    // the copy stays zero.
    System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
    return copy;
  }

  static int bytes2int(byte b[], int offset) {
    return (b[offset] << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
  }

  static long u4bytes2long(byte b[], int offset) {
    // Reads the four bytes as an unsigned 32-bit value. Example: FF FF FF FF gives 4294967295, not
    // -1.
    return (((long) (b[offset] << 24)) & 0x00000000ffffffffL) | ((b[offset + 1] & 0xffL) << 16) | ((b[offset + 2] & 0xffL) << 8) | (b[offset + 3] & 0xffL);
  }

  static void long2u4bytes(long l, byte b[], int offset) {
    b[offset] = (byte) (l >> 24);
    b[offset + 1] = (byte) (l >> 16);
    b[offset + 2] = (byte) (l >> 8);
    b[offset + 3] = (byte) (l);
  }

  static byte[] long2u4bytes(long l) {
    byte b[] = new byte[4];
    long2u4bytes(l, b, 0);
    return b;
  }

  static byte[] long2bytes(long l) {
    byte b[] = new byte[8];
    for (int i = 7; i >= 0; i--) {
      b[i] = (byte) l;
      l >>= 8;
    }
    return b;
  }

  static long bytes2long(byte b[], int offset) {
    return ((b[offset] & 0xffL) << 56) | ((b[offset + 1] & 0xffL) << 48) | ((b[offset + 2] & 0xffL) << 40) | ((b[offset + 3] & 0xffL) << 32)
            | ((b[offset + 4] & 0xffL) << 24) | ((b[offset + 5] & 0xffL) << 16) | ((b[offset + 6] & 0xffL) << 8) | (b[offset + 7] & 0xffL);
  }

  /**
   * bs.length must be a multiple of four; otherwise the last bytes2int call reads past the array.
   */
  static int[] bytes2ints(byte bs[]) {
    int len = bs.length;
    int ints[] = new int[len / 4];
    for (int i = 0, j = 0; i < len; i += 4) {
      ints[j++] = bytes2int(bs, i);
    }
    return ints;
  }

  static byte[] ints2bytes(int ints[]) {
    int len = ints.length;
    byte targets[] = new byte[len * 4];
    for (int i = 0, j = 0; i < len; i++, j += 4) {
      targets[j + 3] = (byte) (ints[i] & 0xff);
      targets[j + 2] = (byte) (ints[i] >> 8 & 0xff);
      targets[j + 1] = (byte) (ints[i] >> 16 & 0xff);
      targets[j + 0] = (byte) (ints[i] >>> 24);
    }
    return targets;
  }

  /**
   * Emits two uppercase hex digits per byte, with no prefix or separator.
   */
  static StringBuffer bytes2hex(byte b[], int offset, int len) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < len; i++) {
      sb.append(HEX[(b[offset + i] & 0xf0) >> 4]).append(HEX[b[offset + i] & 0x0f]);
    }
    return sb;
  }

  public static String bytes2hex(byte b[]) {
    return bytes2hex(b, 0, b.length).toString();
  }

  static byte[] hex2bytes(String hex) {
    byte bts[] = new byte[hex.length() / 2];
    for (int i = 0, j = 0; j < bts.length; j++, i += 2) {
      bts[j] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
    }
    return bts;
  }

  static void int2bytes(int i, byte b[], int offset) {
    b[offset] = (byte) (i >> 24);
    b[offset + 1] = (byte) (i >> 16);
    b[offset + 2] = (byte) (i >> 8);
    b[offset + 3] = (byte) (i);
  }

  static byte[] int2bytes(int i) {
    byte b[] = new byte[4];
    int2bytes(i, b, 0);
    return b;
  }

  /**
   * Computes one derivation block: U1 = HMAC(mk, salt || blockIndex as a big-endian int). Each
   * further round applies HMAC to the previous U and XORs the result into u. With rc <= 1 only U1
   * is kept.
   */
  private static void derive_u_sha1(byte mk[], byte salt[], int rc, byte u[], int b) {
    int saltlen = salt.length;
    byte[] text = new byte[saltlen + 4];
    System.arraycopy(salt, 0, text, 0, saltlen);
    int2bytes(b, text, saltlen);
    byte temp[] = hmac_sha1(mk, text);
    System.arraycopy(temp, 0, u, 0, SHA1_DIGESTSIZE);
    for (int i = 1; i < rc; i++) {
      byte k[] = hmac_sha1(mk, temp);
      for (int j = 0; j < SHA1_DIGESTSIZE; j++) {
        u[j] ^= k[j];
        temp[j] = k[j];
      }
    }
  }

  static void derive_key_sha1(byte mk[], byte salt[], int rc, byte key[]) {
    int keylen = key.length;
    byte u[] = new byte[SHA1_DIGESTSIZE];
    // Rounds the block count up so that a partial final block is still produced. Example: keylen
    // 32 gives 2 blocks, and lastBlockLen is 32 - 20 = 12. key must be non-empty, because keylen 0
    // would copy 20 bytes into it.
    int blockCount = (keylen % SHA1_DIGESTSIZE) != 0 ? keylen / SHA1_DIGESTSIZE + 1 : keylen / SHA1_DIGESTSIZE;
    int lastBlockLen = keylen - (blockCount - 1) * SHA1_DIGESTSIZE;
    int offset = 0;
    for (int i = 1; i < blockCount; i++) {
      derive_u_sha1(mk, salt, rc, u, i);
      System.arraycopy(u, 0, key, offset, SHA1_DIGESTSIZE);
      offset += SHA1_DIGESTSIZE;
    }
    derive_u_sha1(mk, salt, rc, u, blockCount);
    System.arraycopy(u, 0, key, offset, lastBlockLen);
  }

  /**
   * Uses no padding, so itext must be a multiple of 16 bytes. mode takes the Cipher mode
   * constants. Any cipher failure is rethrown unchecked.
   */
  static byte[] aes_cbc(byte key[], byte iv[], byte itext[], int mode) {
    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
      cipher.init(mode, skeySpec, ivParamSpec);
      return cipher.doFinal(itext);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static byte[] hmac_sha1(byte key[], byte text[]) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      final int BS = 64;
      byte ipad[] = new byte[BS];
      byte opad[] = new byte[BS];
      // Keys longer than the 64-byte SHA-1 block are hashed first, as HMAC requires.
      if (key.length > BS) {
        key = md.digest(key);
        md.reset();
      }
      int i;
      for (i = 0; i < key.length; i++) {
        ipad[i] = (byte) (key[i] ^ 0x36);
        opad[i] = (byte) (key[i] ^ 0x5c);
      }
      // Short keys are padded with zeros before the XOR, so the rest of each pad is just the pad
      // constant.
      while (i < BS) {
        ipad[i] = 0x36;
        opad[i] = 0x5c;
        i++;
      }
      md.update(ipad);
      byte temp[] = md.digest(text);
      md.reset();
      md.update(opad);
      // Returns the outer hash of opad followed by the inner digest. Returns null only if SHA-1 is
      // unavailable.
      return md.digest(temp);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return null;
  }

  static byte[] sha1(byte text[]) {
    byte bs[] = null;
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      bs = md.digest(text);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return bs;
  }

  static byte[] sha1(byte text[], int offset, int len) {
    byte bs[] = null;
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(text, offset, len);
      bs = md.digest();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return bs;
  }

  /**
   * Recomputes the CHAP response, identifier || MD5(identifier || prn || challenge), and compares
   * it with chapPwd. The identifier is the first byte of chapPwd. Both hex arguments need the "0x"
   * prefix. The method is synchronized because it reuses the shared MD5 instance.
   */
  static synchronized boolean checkmd5(String chapChallenge, String chapPwd, String prn) {
    byte chapIdentifier = hexStringToByte(chapPwd)[0];
    byte[] chapPassword = new byte[17];
    chapPassword[0] = chapIdentifier;
    MessageDigest md5 = getMd5Digest();
    md5.reset();
    md5.update(chapIdentifier);
    // Encodes the secret with the platform default charset.
    md5.update(prn.getBytes());
    byte ccb[] = hexStringToByte(chapChallenge);
    System.arraycopy(md5.digest(ccb), 0, chapPassword, 1, 16);
    return Arrays.equals(hexStringToByte(chapPwd), chapPassword);
  }
  
  private static MessageDigest md5Digest = null;

  protected static MessageDigest getMd5Digest() {
    if (md5Digest == null) {
      try {
        md5Digest = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException nsae) {
        throw new RuntimeException("md5 digest not available", nsae); 
      }
    }
    return md5Digest;
  }

  /**
   * Produces "0x" followed by two lowercase hex digits per byte. null or empty data gives just
   * "0x".
   */
  public static String getHexString(byte[] data) {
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
  
  public static byte[] hexStringToByte(String hex) {
    // Drops the first two characters, the "0x" prefix. Digits in either case are accepted.
    hex = hex.substring(2);
    int len = (hex.length() / 2);
    byte[] result = new byte[len];
    char[] achar = hex.toCharArray();
    for (int i = 0; i < len; i++) {
      int pos = i * 2;
      int b = (byte) (toByte(achar[pos]) * 16 + toByte(achar[pos + 1]));
      if(b > 127){
        b = b - 256;
      }
      result[i] = (byte) b;
    }
    return result;
  }

  private static int toByte(char c) {
    return "0123456789ABCDEF".indexOf(String.valueOf(c).toUpperCase().charAt(0));
  }
  
  /**
   * Pads with zeros up to the next multiple of 16. Example: 20 bytes become 32. Input that is
   * already aligned, including an empty array, is returned as the same array.
   */
  public static final byte[] makeUp_16(byte[] buf) {
    int len = buf.length;
    int i = len % 16;
    if(i != 0){
      i = 16 - i;
      byte ret[] = new byte[len + i];
      System.arraycopy(buf, 0, ret, 0, len);
      for (int j = 0; j < i; j++) {
        ret[len + j] = 0;
      }
      return ret;
    }
    return buf;
  }
}
