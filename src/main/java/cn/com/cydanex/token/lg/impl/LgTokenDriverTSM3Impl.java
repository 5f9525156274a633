/*
 * Builds an LgTokenTSM3Impl from one seed-file record. retrieveToken hex-decodes the seed,
 * decrypts it when the configuration holds a master key, and packs serial, seed, birth and death
 * into a PdataTSM3; the other lookup methods throw LgTokenException.
 */
package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.token.lg.LgToken;
import cn.com.cydanex.token.lg.LgTokenDriver;
import cn.com.cydanex.token.lg.LgTokenException;

import java.util.Properties;

import javax.crypto.Cipher;

/**
 * SM3时间型令牌驱动(tk_sm3_t)：从种子文件的记录得到令牌。
 * 种子为十六进制文本；配置中有主密钥 iseed_mk 时，种子是以 PBKDF2-HMAC-SHA1(主密钥, iseed_salt)
 * 派生的密钥、iseed_iv 为向量(缺省为0)经 AES-128-CBC 加密的。
 */
public class LgTokenDriverTSM3Impl extends LgTokenDriver {
	static final String DRIVER_NAME = "tk_sm3_t";
	static final String DEFAULT_SALT = "000102030405060708090A0B0C0D0E0F10111213";
	/** 口令派生密钥的迭代次数，与 SmTest 保护私有数据时相同 */
	static final int ROUNDS = 50;

	/**
	 * Read again on each retrieveToken call, so changes to these properties apply to later
	 * records.
	 */
	private final Properties conf;

	public LgTokenDriverTSM3Impl(Properties conf) {
		this.conf = conf;
	}

	@Override
	public LgToken retrieveToken(String serial, String seed, String birth, String death, String mac) {
		byte[] secret = BUtil.hex2bytes(seed);
		String mk = conf.getProperty("iseed_mk");
		if (mk != null && mk.length() > 0) {
			byte[] key = new byte[16];
			// The salt property is hex text like the seed; the derived 16 bytes are written into
			// key in place.
			BUtil.derive_key_sha1(mk.getBytes(), BUtil.hex2bytes(conf.getProperty("iseed_salt", DEFAULT_SALT)), ROUNDS, key);
			// Read with get rather than getProperty because the vector is a byte array; when it is
			// absent, 16 zero bytes are used.
			byte[] iv = (byte[]) conf.get("iseed_iv");
			secret = BUtil.aes_cbc(key, iv != null ? iv : new byte[16], secret, Cipher.DECRYPT_MODE);
		}
		// birth and death must be decimal long text, or parseLong throws NumberFormatException;
		// mac is not read.
		return new LgTokenTSM3Impl(new PdataTSM3(serial, secret, Long.parseLong(birth), Long.parseLong(death)));
	}

	@Override
	public int getPdataLength() {
		// Twice the struct length, which is the length of the hex text that
		// LgTokenTSM3Impl.encPdata writes for unencrypted private data.
		return PdataTSM3.LENGTH * 2;
	}

	@Override
	public Properties getProperties() {
		return conf;
	}

	@Override
	public String getDriverName() {
		return DRIVER_NAME;
	}

	@Override
	public LgToken getToken(String tokenId, byte[] secBin) {
		throw new LgTokenException("Not support getToken by " + DRIVER_NAME);
	}

	@Override
	public LgToken getToken(String tokenId, byte[] sec, byte[] key, byte[] iv) {
		throw new LgTokenException("Not support getToken by " + DRIVER_NAME);
	}

	@Override
	public LgToken retrieveToken(String secBin, String ds1, String ds2, String ds3, String ds4, byte[] key, byte[] iv, byte[] mode) {
		throw new LgTokenException("Not support encrypted retrieveToken by " + DRIVER_NAME);
	}
}
