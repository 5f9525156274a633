/*
 * Derives the token's secrets and codes. It checks an activation code against the init code,
 * builds the seed by HMAC-SM3 over the serial and activation code, and turns a time and seed into
 * zero-padded decimal passwords or sync check codes. Every numeric code comes from
 * BUtil.sm3_DPasswd through genotp, and fixLen then pads it to the requested length.
 */
package cn.fenvibex.yuntoken.app.security.impl;

import android.util.Log;

import cn.fenvibex.yuntoken.app.util.BUtil;
import cn.com.cydanex.token.lg.impl.SM3;
import cn.fenvibex.yuntoken.app.util.SystemAttributes;

public class SecurityUtil {

    public static void main(String[] args) {
    }

	public static boolean checkActiveCode(String activecode, String initcode,
			int prnlen) {
			// A fixed 16-byte IV stands in the seed position. The init code is passed as extra
			// data, with time and challenge null.
			byte[] pdata_iv = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
			String midActive = activecode.substring(4, 10);// 激活码的第4位开始，第10位（非计算）
			int nCode = BUtil.sm3_DPasswd(pdata_iv, null,
					null, initcode.getBytes(), prnlen);
			String algActive=fixLen(nCode, prnlen);
			byte[] temp=algActive.getBytes();
			byte[] checkDigits=new byte[6];
			// Only the first six padded digits are compared, so temp must hold at least six bytes.
			System.arraycopy(temp, 0, checkDigits, 0, checkDigits.length);
			algActive=new String(checkDigits);
			Log.d(SystemAttributes.APP_LOG_KEY,"midActive="+midActive);
			return midActive.equals(algActive);

	}

	public static byte[] genSeed(String activecode, String devicesn,
			String initcode) {
			byte[] buf = new byte[32];
			// The serial and the activation code must each have at least 16 bytes; their first 16
			// bytes fill the 32-byte message.
			System.arraycopy(devicesn.getBytes(), 0, buf, 0, 16);
			System.arraycopy(activecode.getBytes(), 0, buf, 16, 16);
			return hmac_sm3(initcode.getBytes(), buf);
	}

	public static void genOtp(long ptime, int step, byte[] seed, int prnlen,
			byte[] pwd, Integer challenge) {
			// The counter is time divided by step, so 120 s with a step of 60 gives 2.
			long count = ptime / step;
			boolean haschallenge=false;
			if (challenge!=null){
				haschallenge = true;
			}
			int ipwd = genotp(seed, count, challenge, null, prnlen);
			// The challenge becomes the last digit: 123456 with challenge 7 gives 1234567, padded
			// to prnlen+1.
			if(haschallenge)
				ipwd = ipwd * 10 + challenge;
			byte[] temp=fixLen(ipwd, haschallenge?prnlen+1:prnlen).getBytes();
			// Only pwd.length bytes are copied, so the caller's buffer size decides how many
			// digits are kept.
			System.arraycopy(temp, 0, pwd, 0, pwd.length);

	}

	public static void genSyncCheckCode(long ptime, int step, byte[] seed,
			int prnlen, byte[] pwd) {
			long count = ptime / step;
			// Uses challenge -1 and the time's decimal text as extra data, instead of a challenge
			// digit.
			int ipwd = genotp(seed, count, -1, Long.toString(ptime).getBytes(),
					prnlen);
			byte[] temp=	fixLen(ipwd, prnlen).getBytes();
			System.arraycopy(temp, 0, pwd, 0, pwd.length);
			Log.d(SystemAttributes.APP_LOG_KEY, "ptime="+ptime);
	}

	/**
	 * 产生加密口令
	 *
	 * @param seed
	 *          原始加密因子
	 * @param t
	 *          因子数据加密对象
	 * @param prnlen
	 *          密码的长度
	 * @return 动态密码
	 */
	private static int genotp(byte[] seed, long t, Integer c, byte[] q, int prnlen) {
		if (q != null)
			Log.d(SystemAttributes.APP_LOG_KEY,"q="+new String(q));
		return BUtil.sm3_DPasswd(seed, t, c, q, prnlen);
	}

	/**
	 * 校正密码长度
	 *
	 * @param i
	 *          当前生成密码的数字
	 * @param len
	 *          要校正的密码长度
	 */
	static String fixLen(int i, int len) {
		String s = String.valueOf(i);
		// Pads with leading zeros, so 42 with length 6 gives "000042"; longer numbers stay
		// unchanged.
		for (int j = s.length(); j < len; j++)
			s = "0" + s;
		return s;
	}

	static byte[] hmac_sm3(byte[] key, byte[] text) {
		int i;
		byte[] ipad = new byte[64];
		byte[] opad = new byte[64];

		byte[] tmp = new byte[256];
		byte[] digest = new byte[32];

		// Builds an HMAC with a 64-byte block. The key must be at most 64 bytes and the text at
		// most 192 to fit the buffers, and bytes past the key are just the pad constants.
		for (i = 0; i < key.length; i++) {
			ipad[i] = (byte) (key[i] ^ 0x36);
			opad[i] = (byte) (key[i] ^ 0x5c);
		}

		for (; i < 64; i++) {
			ipad[i] ^= 0x36;
			opad[i] ^= 0x5c;
		}

		System.arraycopy(ipad, 0, tmp, 0, 64);
		System.arraycopy(text, 0, tmp, 64, text.length);

		// The inner hash covers ipad followed by the text; the outer hash below covers opad
		// followed by the 32-byte inner digest, 96 bytes in all.
		SM3.sm3_csum(tmp, (64 + text.length), digest, true);

		System.arraycopy(opad, 0, tmp, 0, 64);
		System.arraycopy(digest, 0, tmp, 64, 32);

		SM3.sm3_csum(tmp, 96, digest, true);

		return digest;
	}

}
