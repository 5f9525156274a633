package cn.com.cydanex.ia.message.encrypt;

/**
 * C-style memory helpers on byte arrays (memset, memcpy, memcmp) and the byte/int conversions
 * that the message and token code use. The boolean of the conversions selects big-endian order
 * (true) or little-endian order (false); a conversion and its inverse must be given the same one.
 */
public final class Mem {

	public static void memset(byte[] b, int value, int len) {
		java.util.Arrays.fill(b, 0, len, (byte) value);
	}

	public static void memset(byte[] b, byte value) {
		java.util.Arrays.fill(b, value);
	}

	public static void memcpy(byte[] dst, byte[] src, int len) {
		System.arraycopy(src, 0, dst, 0, len);
	}

	public static void memcpy(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	/**
	 * Compares len bytes as unsigned values: negative, 0 or positive as in C.
	 */
	public static int memcmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		for (int i = 0; i < len; i++) {
			int d = (a[aOff + i] & 0xFF) - (b[bOff + i] & 0xFF);
			if (d != 0)
				return d;
		}
		return 0;
	}

	public static byte[] sub_array(byte[] b, int off, int len) {
		return java.util.Arrays.copyOfRange(b, off, off + len);
	}

	/**
	 * Joins the non-null arrays in order; null when every one is null.
	 */
	public static byte[] append(byte[]... arrays) {
		java.io.ByteArrayOutputStream out = null;
		for (byte[] a : arrays) {
			if (a == null)
				continue;
			if (out == null)
				out = new java.io.ByteArrayOutputStream();
			out.write(a, 0, a.length);
		}
		return out == null ? null : out.toByteArray();
	}

	public static byte[] int2byte(byte[] b, int off, int value, boolean bigEndian) {
		for (int i = 0; i < 4; i++) {
			int shift = bigEndian ? 24 - 8 * i : 8 * i;
			b[off + i] = (byte) (value >>> shift);
		}
		return b;
	}

	public static int byte2int(byte[] b, int off, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = bigEndian ? 24 - 8 * i : 8 * i;
			value |= (b[off + i] & 0xFF) << shift;
		}
		return value;
	}

	/**
	 * The first len bytes as len / 4 words.
	 */
	public static int[] ba2ia(byte[] b, int len, boolean bigEndian) {
		int[] words = new int[len / 4];
		for (int i = 0; i < words.length; i++)
			words[i] = byte2int(b, i * 4, bigEndian);
		return words;
	}
}
