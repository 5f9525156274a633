package cn.com.cydanex.ia.message.encrypt;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM3 digest (GB/T 32905) and HMAC-SM3 on Bouncy Castle; each writes its 32 bytes into the
 * caller's buffer.
 */
public final class Sm3 {

	public static void csum(byte[] in, int len, byte[] digest) {
		csum_ex(in, len, null, 0, digest);
	}

	/**
	 * The digest of the first alen bytes of a followed by the first blen bytes of b.
	 */
	public static void csum_ex(byte[] a, int alen, byte[] b, int blen, byte[] digest) {
		SM3Digest d = new SM3Digest();
		d.update(a, 0, alen);
		if (b != null)
			d.update(b, 0, blen);
		d.doFinal(digest, 0);
	}

	public static void hmac_sm3(byte[] key, int keylen, byte[] text, int textlen, byte[] mac) {
		HMac h = new HMac(new SM3Digest());
		h.init(new KeyParameter(key, 0, keylen));
		h.update(text, 0, textlen);
		h.doFinal(mac, 0);
	}
}
