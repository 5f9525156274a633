/*
 * Converts between raw bytes and standard Base64 text using the '+' and '/' alphabet with '='
 * padding. encode maps each 3-byte group to 4 characters through base64digits, and decode reverses
 * this through the BASE64DECODE lookup table. The static block fills that table once, when the
 * class loads. encode1 and the String overload of decode are ASCII wrappers around the byte-array
 * methods. getUC widens signed bytes so the bit shifts work on 0..255 values.
 */
package cn.com.cydanex.ia.message.encrypt;

import java.io.UnsupportedEncodingException;

public class Base64
{
  private static final String base64digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  /**
   * Indexed by an unsigned byte value; holds the 6-bit value of each alphabet character.
   */
  private static final byte[] BASE64DECODE = new byte[256];

  public static byte[] encode(byte[] b) throws RuntimeException
  {
    int blen = b.length;

    // Rounds up to whole 4-character groups, e.g. 4 input bytes give (4+2)/3*4 = 8 output bytes.
    byte[] enc = new byte[(blen + 2) / 3 * 4];

    int outcnt = 0;
    int inlen = blen;
    int i = 0;
    int j = 0;

    // Each full group packs 24 bits into four 6-bit indexes, e.g. "Man" (77,97,110) gives
    // 19,22,5,46, which is "TWFu".
    for (; inlen >= 3; inlen -= 3)
    {
      int byte0 = getUC(b[(0 + j)]);
      int byte1 = getUC(b[(1 + j)]);
      int byte2 = getUC(b[(2 + j)]);

      enc[(outcnt++)] = (byte)base64digits.charAt(byte0 >> 2);
      enc[(outcnt++)] = (byte)base64digits.charAt(byte0 << 4 & 0x30 | 
        byte1 >> 4);
      enc[(outcnt++)] = (byte)base64digits.charAt(byte1 << 2 & 0x3C | 
        byte2 >> 6);
      enc[(outcnt++)] = (byte)base64digits.charAt(byte2 & 0x3F);

      j += 3;
    }

    // One or two bytes remain; missing bits are zero and the group is padded with 61, the ASCII
    // code of '='.
    if (inlen > 0)
    {
      int byte0 = getUC(b[(0 + j)]);
      byte fragment = 0;
      int byte1 = 0;
      enc[(outcnt++)] = (byte)base64digits.charAt(byte0 >> 2);
      fragment = (byte)(byte0 << 4 & 0x30);
      if (inlen > 1)
      {
        byte1 = getUC(b[(1 + j)]);
        fragment = (byte)(fragment | byte1 >> 4);
      }
      enc[(outcnt++)] = (byte)base64digits.charAt(fragment);
      // A single leftover byte yields two '=' characters, and two leftover bytes yield one.
      enc[(outcnt++)] = (inlen < 2 ? 61 : (byte)base64digits.charAt(byte1 << 
        2 & 0x3C));
      enc[(outcnt++)] = 61;
    }

    return enc;
  }

  public static String encode1(byte[] buff)
    throws RuntimeException
  {
    byte[] buff2 = encode(buff);
    try
    {
      return new String(buff2, "ASCII");
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeException("ASCII is not supported!", e);
    }
  }

  public static byte[] decode(byte[] b64log)
    throws RuntimeException
  {
    int b64logLen = b64log.length;

    // The expected output size is 3 bytes per 4 characters minus one per padding '=', e.g. "TQ=="
    // gives 3-2 = 1.
    int len = b64logLen * 3 / 4;
    int t = 0;
    if ((b64logLen >= 4) && (b64log[(b64logLen - 2)] == b64log[(b64logLen - 1)]) && 
      (b64log[(b64logLen - 1)] == 61)) {
      t = 2;
    }
    else if ((b64logLen > 0) && (b64log[(b64logLen - 1)] == 61)) {
      t = 1;
    }
    len -= t;
    byte[] output = new byte[len];

    int n = 0;
    byte x = 0;

    for (int i = 0; i < b64log.length; i++) {
      // The & 0xff keeps negative bytes from producing a negative index.
      x = BASE64DECODE[b64log[i] & 0xff];
      // Whitespace and line breaks also land here and cause the exception.
      if (x < 0) throw new RuntimeException("Not a base64 character: " + b64log[i]);
      // A padding character ends decoding; any input after it is ignored.
      if (x >= 64) break;
      // The position within each 4-character group decides which bits of the current and next
      // output byte this character fills.
      switch (i % 4) {
      case 0:
        output[n] = (byte)(x << 2);
        break;
      case 1:
        output[n] = (byte)(output[n] | x >> 4);
        n++;
        // This guard stops a write past the end when padding has shortened the output.
        if (n < len)
          output[n] = (byte)(x << 4);
        break;
      case 2:
        output[n] = (byte)(output[n] | x >> 2);
        n++;

        if (n < len)
          output[n] = (byte)(x << 6);
        break;
      case 3:
        output[n] = (byte)(output[n] | x);
        n++;
      }

    }

    return output;
  }

  public static byte[] decode(String str) throws RuntimeException {
    byte[] bp;
    try
    {
      bp = str.getBytes("ASCII");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException("ASCII is not supported!", e);
    }
    return decode(bp);
  }

  /**
   * Maps a signed byte to 0..255, e.g. -1 becomes 255.
   */
  public static int getUC(byte bt) {
    int val = bt;
    if (val < 0)
      val += 256;
    return val;
  }

  /**
   * Prints every table entry and the first byte of "A" in the platform default charset.
   */
  public static void main(String[] args) {
    for (int i = 0; i < BASE64DECODE.length; i++)
      System.out.println(i + ":" + BASE64DECODE[i]);
    System.out.println("A".getBytes()[0]);
  }

  // -1 marks bytes outside the alphabet; the padding '=' maps to 64
  static
  {
    for (int i = 0; i < 256; i++) {
      BASE64DECODE[i] = -1;
    }
    BASE64DECODE['+'] = 62;
    BASE64DECODE['/'] = 63;
    BASE64DECODE['0'] = 52;
    BASE64DECODE['1'] = 53;
    BASE64DECODE['2'] = 54;
    BASE64DECODE['3'] = 55;
    BASE64DECODE['4'] = 56;
    BASE64DECODE['5'] = 57;
    BASE64DECODE['6'] = 58;
    BASE64DECODE['7'] = 59;
    BASE64DECODE['8'] = 60;
    BASE64DECODE['9'] = 61;
    BASE64DECODE['='] = 64;

    BASE64DECODE['A'] = 0;
    BASE64DECODE['B'] = 1;
    BASE64DECODE['C'] = 2;
    BASE64DECODE['D'] = 3;
    BASE64DECODE['E'] = 4;
    BASE64DECODE['F'] = 5;
    BASE64DECODE['G'] = 6;
    BASE64DECODE['H'] = 7;
    BASE64DECODE['I'] = 8;
    BASE64DECODE['J'] = 9;
    BASE64DECODE['K'] = 10;
    BASE64DECODE['L'] = 11;
    BASE64DECODE['M'] = 12;
    BASE64DECODE['N'] = 13;
    BASE64DECODE['O'] = 14;
    BASE64DECODE['P'] = 15;
    BASE64DECODE['Q'] = 16;
    BASE64DECODE['R'] = 17;
    BASE64DECODE['S'] = 18;
    BASE64DECODE['T'] = 19;
    BASE64DECODE['U'] = 20;
    BASE64DECODE['V'] = 21;
    BASE64DECODE['W'] = 22;
    BASE64DECODE['X'] = 23;
    BASE64DECODE['Y'] = 24;
    BASE64DECODE['Z'] = 25;

    BASE64DECODE['a'] = 26;
    BASE64DECODE['b'] = 27;
    BASE64DECODE['c'] = 28;
    BASE64DECODE['d'] = 29;
    BASE64DECODE['e'] = 30;
    BASE64DECODE['f'] = 31;
    BASE64DECODE['g'] = 32;
    BASE64DECODE['h'] = 33;
    BASE64DECODE['i'] = 34;
    BASE64DECODE['j'] = 35;
    BASE64DECODE['k'] = 36;
    BASE64DECODE['l'] = 37;
    BASE64DECODE['m'] = 38;
    BASE64DECODE['n'] = 39;
    BASE64DECODE['o'] = 40;
    BASE64DECODE['p'] = 41;
    BASE64DECODE['q'] = 42;
    BASE64DECODE['r'] = 43;
    BASE64DECODE['s'] = 44;
    BASE64DECODE['t'] = 45;
    BASE64DECODE['u'] = 46;
    BASE64DECODE['v'] = 47;
    BASE64DECODE['w'] = 48;
    BASE64DECODE['x'] = 49;
    BASE64DECODE['y'] = 50;
    BASE64DECODE['z'] = 51;
  }
}
