package cn.com.cydanex.ia.message.encrypt;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 block cipher (GB/T 32907) on Bouncy Castle, block by block over whole 16-byte blocks: the
 * callers pad their data first. The key is the first four words, big-endian. The mode the
 * callers pass does not change the result: the direction is the method called.
 */
public final class Sm4 {
	private final byte[] key = new byte[16];

	public Sm4(int[] key) {
		this(key, 0);
	}

	public Sm4(int[] key, int mode) {
		for (int i = 0; i < 4; i++)
			Mem.int2byte(this.key, i * 4, key[i], true);
	}

	public byte[] Encrypt(byte[] in) {
		byte[] out = new byte[in.length];
		Encrypt(in, out);
		return out;
	}

	public byte[] Decrypt(byte[] in) {
		byte[] out = new byte[in.length];
		Decrypt(in, out);
		return out;
	}

	public void Encrypt(byte[] in, byte[] out) {
		crypt(true, in, out);
	}

	public void Decrypt(byte[] in, byte[] out) {
		crypt(false, in, out);
	}

	private void crypt(boolean encrypt, byte[] in, byte[] out) {
		SM4Engine engine = new SM4Engine();
		engine.init(encrypt, new KeyParameter(key));
		for (int off = 0; off + 16 <= in.length; off += 16)
			engine.processBlock(in, off, out, off);
	}

	public static void long2byte(byte[] b, int off, long value) {
		for (int i = 0; i < 8; i++)
			b[off + i] = (byte) (value >>> (56 - 8 * i));
	}

	public static long byte2long(byte[] b, int off) {
		long value = 0;
		for (int i = 0; i < 8; i++)
			value = (value << 8) | (b[off + i] & 0xFF);
		return value;
	}
}
