/*
 * Holds one PdataTSM3 and exports it. enable marks it enabled and keeps ds2 as the PIN, and
 * encPdata writes the private data as hex, encrypting it first when that PIN is non-empty; every
 * other operation returns R_NOT_SUPPORT.
 */
package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.token.lg.LgToken;

import java.util.Map;

import javax.crypto.Cipher;

/**
 * SM3时间型令牌：私有数据以十六进制文本输出；启用时给出的PIN保护私有数据
 * (SM3 PBKDF2 以序列号为盐派生密钥，AES-128-CBC)。
 */
class LgTokenTSM3Impl extends LgToken {
	private final PdataTSM3 pdata;
	/**
	 * Null until enable runs; while it is null or empty, encPdata writes the data unencrypted.
	 */
	private String pin;

	LgTokenTSM3Impl(PdataTSM3 pdata) {
		this.pdata = pdata;
	}

	@Override
	public int enable(long ptime, String ds1, String ds2) {
		pdata.setEnable(F_TOKEN_ENABLE);
		// ptime and ds1 are not read.
		pin = ds2;
		return R_SUCCESS;
	}

	@Override
	public int encPdata(byte[] data) {
		byte[] out = pdata.getSdata();
		if (pin != null && pin.length() > 0) {
			byte[] key = new byte[16];
			// Uses the driver's ROUNDS, with the serial as salt, so the same PIN gives a different
			// key for each token.
			BUtil.derive_key_sm3(pin.getBytes(), pdata.getSerial().getBytes(), LgTokenDriverTSM3Impl.ROUNDS, key);
			out = BUtil.aes_cbc(key, new byte[16], out, Cipher.ENCRYPT_MODE);
		}
		byte[] text = BUtil.bytes2hex(out).getBytes();
		// The caller's buffer must hold the whole hex text; nothing is written after it.
		if (data == null || data.length < text.length)
			return R_IN_PARAM;
		System.arraycopy(text, 0, data, 0, text.length);
		return R_SUCCESS;
	}

	@Override
	public int isAvailable() {
		return R_NOT_SUPPORT;
	}

	@Override
	public int disable() {
		return R_NOT_SUPPORT;
	}

	@Override
	public int resync(long ptime, String ds1, String ds2) {
		return R_NOT_SUPPORT;
	}

	@Override
	public int setPin(String pin) {
		return R_NOT_SUPPORT;
	}

	@Override
	public int genPwd(long ptime, String pin, byte[] pwd) {
		return R_NOT_SUPPORT;
	}

	@Override
	public int verify(long ptime, String pin, String challenge, String prn) {
		return R_NOT_SUPPORT;
	}

	@Override
	public int tokenInfo(Map info) {
		return R_NOT_SUPPORT;
	}

	@Override
	public int encPdata(byte[] key, byte[] iv, byte[] data, byte[] mode) {
		return R_NOT_SUPPORT;
	}
}
