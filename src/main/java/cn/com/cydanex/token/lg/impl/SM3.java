package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.ia.message.encrypt.Sm3;

/**
 * SM3 digest under the name the token code calls; the work is Sm3's.
 */
public final class SM3 {

	/**
	 * The 32-byte digest of the first len bytes of in. Every caller asks for the standard
	 * (big-endian) output with true, the only form there is.
	 */
	public static void sm3_csum(byte[] in, int len, byte[] digest, boolean bigEndian) {
		Sm3.csum(in, len, digest);
	}
}
