/*
 * Static helpers for one-time-password tokens: byte, int, long and hex conversions; HMAC-SHA1 and
 * HMAC-SM3; PBKDF2 key derivation; HOTP truncation; an SM3 sum-of-words password; AES-CBC without
 * padding; and a CHAP-style MD5 check. The derive_key methods call their derive_u helper once per
 * output block, and each helper calls the matching HMAC rc times. The password methods reduce a
 * digest to a number below 10^digits through DIGITS_POWER. The only mutable shared state is the
 * cached md5Digest, which checkmd5 uses while holding the class lock.
 */
package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.ia.message.encrypt.Mem;
import cn.com.cydanex.token.lg.LgTokenException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * token util
 * 
 *
 */
class BUtil {
	private final static int SHA1_DIGESTSIZE = 20; 
	private final static int SM3_DIGESTSIZE = 32;

	/**
	 * Uppercase digit table that bytes2hex indexes by nibble value 0..15.
	 */
	private static final char[] HEX = new char[] { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * 将十六进制字符串转换为字节数组（考虑读取过程中可能的错误）
	 * 
	 * @param s
	 *            十六进制字符串
	 * @param len
	 *            生成的字节数组的长度
	 * @return 字节数组
	 */
	static byte[] hex2bytes_ex(String s, int len) {
		// Filled from the last byte backwards so the string is right-aligned: with "1A3" and len
		// 2, i=1 takes '3' then 'A' to give 0xA3, and i=0 takes '1' to give 0x01, so the result is
		// {0x01, 0xA3}.
		byte[] temp = new byte[len];
		String cstr = s.toUpperCase();

		for (int i = temp.length - 1, j = cstr.length() - 1; i >= 0; i--) {
			// Once the string runs out, the remaining leading bytes are zero; if the string holds
			// more than 2*len characters, its leftmost ones are never read.
			if (j < 0) {
				temp[i] = 0;
				continue;
			}

			char c = cstr.charAt(j);
			if (c >= '0' && c <= '9') {
				temp[i] = (byte) (c - '0');
			} else if (c >= 'A' && c <= 'F') {
				temp[i] = (byte) (c - 'A' + 10);
			} else if (c == '.') {
				temp[i] = (byte) 10;
			} else {
				temp[i] = 0;
			}
			// An odd-length string ends on a lone low nibble here, which leaves the high nibble 0.
			if (--j < 0) {
				continue;
			}
			c = cstr.charAt(j);
			if (c >= '0' && c <= '9') {
				temp[i] |= (c - '0') << 4;
			} else if (c >= 'A' && c <= 'F') {
				temp[i] |= (c - 'A' + 10) << 4;
			} else if (c == '.') {
				temp[i] |= (byte) 0xA0;
			}
			j--;
		}
		return temp;
	}

	/**
	 * 左右循环移位
	 *
	 * @param b
	 *            循环移位的内存区域
	 * @param offset
	 *            移位的位置
	 * @param len
	 *            移位的长度
	 * @param count
	 *            移位的位数，大于len无用
	 */
	static void loopRightMove(byte[] b, int offset, int len, int count) {

		// Copies the region first, because writing in place would overwrite bytes that still have
		// to be moved.
		byte[] temp = Arrays.copyOfRange(b, offset, offset + len);// 拷贝出要移动的字节
		// Rotates right: byte i of the region goes to (i + count) mod len, so {1,2,3,4} with count
		// 1 becomes {4,1,2,3}.
		for (int i = 0, pos = (count) % len; i < len; i++, pos++) {
			if (pos >= len)
				pos -= len;
			b[pos + offset] = temp[i];
		}
	}

	// little endian ,b不能为null
	static int bytes2int1(byte[] b, int offset) {
		// 分段移位
		int s = 0;
		// Little-endian: b[offset] is the least significant byte. The top byte needs no mask
		// because its sign bits are shifted out of the int.
		s = b[offset + 3] << 24;
		s |= (b[offset + 2] & 0xff) << 16;
		s |= (b[offset + 1] & 0xff) << 8;
		s |= (b[offset + 0] & 0xff);
		return s;
	}

	static int bytes2int(byte[] b, int offset) {
		int s;
		// Big-endian counterpart of bytes2int1: b[offset] is the most significant byte.
		s = b[offset + 0] << 24;
		s |= (b[offset + 1] & 0xff) << 16;
		s |= (b[offset + 2] & 0xff) << 8;
		s |= (b[offset + 3] & 0xff);
		return s;
	}

	// big edian
	static long u4bytes2long(byte[] b, int offset) {
		long s;
		// The shift gives a sign-extended int, and the 0xFFFFFFFF mask after widening keeps the
		// result unsigned in 0..2^32-1, so byte 0xFF gives 4278190080 rather than a negative
		// value.
		s = b[offset + 0] << 24 & 4294967295L;
		s |= (b[offset + 1] & 0xff) << 16;
		s |= (b[offset + 2] & 0xff) << 8;
		s |= (b[offset + 3] & 0xff);
		return s;
	}

	static void long2u4bytes(long l, byte[] b, int offset) {

		// Writes the low 32 bits of l, big-endian; the upper 32 bits are dropped.
		b[offset + 0] = (byte) (l >> 24);
		b[offset + 1] = (byte) (l >> 16);
		b[offset + 2] = (byte) (l >> 8);
		b[offset + 3] = (byte) (l);
	}

	static void long2u4bytesHigh(long l, byte[] b, int offset) {

		// Writes bits 63..32 of l, big-endian, so long2u4bytes and this method together cover all
		// eight bytes.
		b[offset + 0] = (byte) (l >> 56);
		b[offset + 1] = (byte) (l >> 48);
		b[offset + 2] = (byte) (l >> 40);
		b[offset + 3] = (byte) (l >> 32);
	}

	static byte[] long2u4bytes(long l) {

		byte[] b = new byte[4];

		long2u4bytes(l, b, 0);

		return b;
	}

	static byte[] long2u4bytesHigh(long l) {

		byte[] b = new byte[4];

		long2u4bytesHigh(l, b, 0);

		return b;
	}

	static byte[] long2bytes(long l) {

		byte[] b = new byte[8];

		// Fills from the end, so the result is big-endian: 1L becomes {0,0,0,0,0,0,0,1}.
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) l;
			l >>= 8;
		}
		return b;
	}

	static long bytes2long(byte[] b, int offset) {
		long s;
		// Each byte is widened and masked before shifting, so a byte like 0x80 does not
		// sign-extend into the higher bytes.
		s = (((long) b[offset + 0]) & 0xff) << 56;
		s |= (((long) b[offset + 1]) & 0xff) << 48;
		s |= (((long) b[offset + 2]) & 0xff) << 40;
		s |= (((long) b[offset + 3]) & 0xff) << 32;
		s |= (((long) b[offset + 4]) & 0xff) << 24;
		s |= (((long) b[offset + 5]) & 0xff) << 16;
		s |= (((long) b[offset + 6]) & 0xff) << 8;
		s |= (((long) b[offset + 7]) & 0xff);
		return s;
	}

	static long bytes2long(byte[] b, int offset, int len) {
		long ret = 0;
		for (int i = 0; i < Math.min(len, 8); i++) {
			// Reads len big-endian bytes as an unsigned value; with len 4, the bytes
			// {0x00,0x00,0x01,0x02} give 258.
			ret |= (((long) b[offset + i]) & 0xff) << ((len - 1 - i) * 8);
		}
		return ret;
	}

	/*
	 * to Array of words from bytes
	 */
	static int[] bytes2ints(byte[] bs) {
		int len = bs.length;
		int[] is = new int[len / 4];
		for (int i = 0, j = 0; i < len; i += 4) {
			// Each 4-byte group is read little-endian through bytes2int1, and trailing bytes
			// beyond a multiple of 4 are not read.
			is[j++] = bytes2int1(bs, i);
		}
		return is;
	}

	/*
	 * to bytes from words
	 */
	static byte[] ints2bytes(int[] is) {
		int len = is.length;
		byte[] targets = new byte[len * 4];
		for (int i = 0, j = 0; i < len; i++) {
			// 长度为4
			targets[j + (4 - 1)] = (byte) (is[i] & 0xff);
			// Each word is written big-endian (high byte at j), which is the opposite byte order
			// from bytes2ints.
			targets[j + (4 - 2)] = (byte) ((is[i] >> 8) & 0xff);
			targets[j + (4 - 3)] = (byte) ((is[i] >> 16) & 0xff);
			targets[j + (4 - 4)] = (byte) (is[i] >>> 24);
			j += 4;
		}
		return targets;
	}

	static StringBuffer bytes2hex(byte[] b, int offset, int len) {

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < len; i++) {

			// Two uppercase hex characters per byte: 0x0A gives "0A".
			sb.append(HEX[(b[offset + i] & 0xf0) >> 4]).append(
					HEX[b[offset + i] & 0x0f]);
		}
		return sb;
	}

	static String bytes2hex(byte[] b) {
		return bytes2hex(b, 0, b.length).toString();
	}

	/**
	 * hex转换为byte[]
	 * 
	 * @param hex
	 *            字符串
	 * @return 必须是偶数
	 */
	static byte[] hex2bytes(String hex) {

		byte[] bts = new byte[hex.length() / 2];
		for (int i = 0, j = 0; j < bts.length; j++, i += 2) {
			// Reads two characters per byte and drops a final odd character; a character that is
			// not hex makes Integer.parseInt throw NumberFormatException.
			bts[j] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16); 
		}
		return bts;
	}

	static void int2bytes(int i, byte[] b, int offset) {

		b[offset + 0] = (byte) (i >> 24);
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
	 * 丢掉高上位
	 * @param i
	 * @return
	 */
	static byte[] int2bytes1(int i) {

		// Keeps only the low 16 bits, big-endian: 0x12345678 gives {0x56, 0x78}.
		byte[] b = new byte[] {(byte) (i >> 8), (byte) i };

		return b;
	}
	/**
	 * Lazily created by getMd5Digest and reused on every call; MessageDigest keeps state between
	 * update and digest, so its use is guarded by checkmd5's class lock.
	 */
	private static MessageDigest md5Digest = null;

	/**
	 * PBKDF2算法单个UR的计算
	 * 
	 * @param mk
	 *            口令密钥
	 * @param salt
	 *            种子(SI/SC/DI/DC)
	 * @param rc
	 *            迭代次数
	 * @param u
	 *            计算结果存入的数组
	 * @param b
	 *            分组索引（从1开始）
	 */
	private static void derive_u_sha1(byte[] mk, byte[] salt, int rc,
			byte[] u, int b) {

		// Builds salt || INT(b) with b big-endian, so block 1 appends 00 00 00 01.
		int saltlen = salt.length;
		byte[] text = new byte[saltlen + 4];
		System.arraycopy(salt, 0, text, 0, saltlen);
		int2bytes(b, text, saltlen);

		byte[] temp = hmac_sha1(mk, text);

		// U1 seeds the running XOR; each later iteration hashes the previous U and XORs it into u,
		// so u ends as U1 ^ U2 ^ ... ^ Urc.
		System.arraycopy(temp, 0, u, 0, BUtil.SHA1_DIGESTSIZE);

		for (int i = 1; i < rc; i++) {
			byte[] k = hmac_sha1(mk, temp);
			for (int j = 0; j < BUtil.SHA1_DIGESTSIZE; j++) {
		        u[j] ^= k[j];
				temp[j] = k[j];
			}
		}
	}

	static void   GenKeyByPass(byte[] mk, byte[] salt,int  rot, byte[] key){
		// Both inputs are fixed at 20 bytes: shorter mk or salt values fill only the start, and
		// longer ones are cut to their first 20 bytes.
		byte[] pKey = new byte[20];
		byte[] pText = new byte[20];
		Mem.memset(pKey, (byte)0);
	 	
	 	if(mk.length < 20){
	 		Mem.memcpy(pKey, mk, mk.length);
	 	}else{
	 		Mem.memcpy(pKey, mk, 20);
	 	}
	 	
	 	if(salt.length < 20){
	 		Mem.memcpy(pText, salt, salt.length);		
	 	}else{
	 		Mem.memcpy(pText, salt, 20);
	 	}
	 	
		byte[] pTmp=new byte[20];
		// Starts at -1, so it runs rot+1 times. Each pass computes HMAC(pKey, pText), then the old
		// key becomes the text and the new hash becomes the key; with rot 0 the result is one HMAC
		// of the two inputs.
		for(int i=-1;i<rot;i++){
			byte[] pHash = hmac_sha1(pKey, pText);
			pTmp = pHash;
			pText = pKey;
			pKey = pTmp;
		}
		
		// Copies key.length bytes from the last 20-byte hash.
		Mem.memcpy(key, pTmp, key.length);
	}
	
	/**
	 * PBKDF2算法KEY的计算
	 * 
	 * @param mk
	 *            口令KEY
	 * @param salt
	 *            种子(SI/SC/DI/DC)
	 * @param rc
	 *            迭代次数
	 * @param key
	 *            计算结果写入的区域
	 */
	static void derive_key_sha1(byte[] mk, byte[] salt, int rc, byte[] key) {

		int keylen = key.length;
		byte[] u = new byte[BUtil.SHA1_DIGESTSIZE];
		int l;
		// l is the block count, ceil(keylen/20), and r is the length of the final block: keylen 32
		// gives l 2 and r 12; keylen 40 gives l 2 and r 20.
		if ((keylen % BUtil.SHA1_DIGESTSIZE) != 0) {
			l = keylen / BUtil.SHA1_DIGESTSIZE + 1;
		} else {
			l = keylen / BUtil.SHA1_DIGESTSIZE;
		}
		int r = keylen - (l - 1) * BUtil.SHA1_DIGESTSIZE;

		int offset = 0;
		int b;
		for (b = 1; b < l; b++) {
			derive_u_sha1(mk, salt, rc, u, b);
			System.arraycopy(u, 0, key, offset, BUtil.SHA1_DIGESTSIZE);
			offset += BUtil.SHA1_DIGESTSIZE;
		}
		// After the loop b equals l, so the last block is derived here and only r of its bytes are
		// copied.
		derive_u_sha1(mk, salt, rc, u, b);
		System.arraycopy(u, 0, key, offset, r);

	}

	/**
	 * AES_128-CBC方式加密或解密,无字节填充
	 * 
	 * @param key
	 *            密钥
	 * @param iv
	 *            偏移量
	 * @param itext
	 *            输入数据
	 * @param mode
	 *            ENCRYPT_MODE/DECRYPT_MODE
	 * @return byte[] 计算结果
	 */
	static byte[] aes_cbc(byte[] key, byte[] iv, byte[] itext, int mode) {

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

		try {
			// NoPadding means itext must be a multiple of the 16-byte AES block. Checked
			// exceptions, including a wrong key or IV size, come back wrapped in RuntimeException.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

			IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

			cipher.init(mode, skeySpec, ivParamSpec);
			return cipher.doFinal(itext);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * hmac的摘要计算
	 * 
	 * @param key
	 *            密钥<br/>
	 *            <b>注:如果密钥超过BLOCK_SIZE个字节的长度,则该算法将计算被该密钥数据的摘要作为实际的密钥</b>
	 * @param text
	 *            哈什数据,明文
	 * @return byte[] 计算结果
	 */
	static byte[] hmac_sha1(byte[] key, byte[] text) {

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] ipad = new byte[64];
			byte[] opad = new byte[64];
			// Standard HMAC with a 64-byte SHA-1 block: a longer key is replaced by its 20-byte
			// digest, and a shorter key is zero-padded before the XOR with the pads.
			if (key.length > 64) {
				key = md.digest(key);
				md.reset();
			}
			int i = 0;
			for (; i < key.length; i++) {
				byte b = 0x36;
				ipad[i] = (byte) (key[i] ^ b);
				b = 0x5C;
				opad[i] = (byte) (key[i] ^ b);
			}
			for (; i < 64; i++) {
				ipad[i] = 0x36;
				opad[i] = 0x5C;
			}
			md.update(ipad);
			// Inner hash is SHA1(ipad || text), and the result is SHA1(opad || inner).
			byte[] temp = md.digest(text);
			md.reset();
			md.update(opad);
			return md.digest(temp);
		} catch (NoSuchAlgorithmException e) {
			throw new LgTokenException(e);
		}
	}

	/**
	 * 使用SM3算法对数据做摘要计算
	 * 
	 * @param key
	 *            密钥<br/>
	 *            
	 * @param text
	 *            哈希数据,明文
	 * @return byte[] 计算结果
	 */
	static byte[] hmac_sm3(byte[] key, byte[] text) {

		byte[] ipad = new byte[64];
		byte[] opad = new byte[64];
		byte[] tmp = new byte[256];
		byte[] digest = new byte[32];

		int i;
		// Keys of up to 64 bytes fill the pads; the remaining pad bytes are zero XOR the constant.
		for (i = 0; i < key.length; i++) {
			ipad[i] = (byte) (((int)key[i]) ^ (int)0x36);
			opad[i] = (byte) (((int)key[i]) ^ (int)0x5c);
		}

		for (; i < 64; i++) {
			ipad[i] ^= 0x36;
			opad[i] ^= 0x5c;
		}

		System.arraycopy(ipad, 0, tmp, 0, 64);
		// tmp holds 64 pad bytes plus the message in 256 bytes, so text must be at most 192 bytes.
		System.arraycopy(text, 0, tmp, 64, text.length);
		SM3.sm3_csum(tmp, text.length + 64, digest, true);
		// The second pass reuses tmp: opad followed by the 32-byte inner digest, and only those 96
		// bytes are passed.
		System.arraycopy(opad, 0, tmp, 0, 64);
		System.arraycopy(digest, 0, tmp, 64, 32);
		SM3.sm3_csum(tmp, 64 + 32, digest, true);

		return digest;
	}

	/**
	 * 算法计算HOTP值, 动态口令长度为digits位
	 * 
	 * @param key
	 *            密钥,字节数组
	 * @param text
	 *            计数器Counter值
	 * @param digits
	 *            口令长度（1-9）
	 * @return int 动态口令(digits位)
	 */
	static int hotp_sha1(byte[] key, byte[] text, int digits) {
		byte[] temp = hmac_sha1(key, text);
		int offset;
		// Dynamic truncation: the low nibble of the last digest byte picks an offset 0..15, so the
		// four bytes read stay inside the 20-byte digest. Clearing the top bit makes the value a
		// non-negative 31-bit int.
		offset = temp[19] & 0x0F;
		int otp = ((temp[offset] & 0x7F) << 24)
				| ((temp[offset + 1] & 0xFF) << 16)
				| ((temp[offset + 2] & 0xFF) << 8) | (temp[offset + 3] & 0xFF);
		// DIGITS_POWER has entries only for 0 to 9; any other digits value throws
		// ArrayIndexOutOfBoundsException.
		return otp % BUtil.DIGITS_POWER[digits];
	}

	/**
	 * Index is the number of digits: DIGITS_POWER[6] is 1000000, so digits 6 gives a value in
	 * 0..999999.
	 */
	private final static int[] DIGITS_POWER // 0 1 2 3 4 5 6 7 8 9
	= { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

	static byte[] sha1(byte[] text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return md.digest(text);
		} catch (NoSuchAlgorithmException e) {
			throw new LgTokenException(e);
		}
	}
	static byte[] sha1(byte[] text,int offset,int len) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Hashes only len bytes starting at offset.
			md.update(text, offset, len);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new LgTokenException(e);
		}
	}

	/**
	 * 算法计算HOTP值, 动态口令长度为digits位
	 * 
	 * @param key
	 *            byte[] 密钥
	 * @param text
	 *            byte[] 计数器Counter值
	 * @param digits
	 *            int 口令长度（1-9）
	 * @return int 动态口令(digits位)
	 */
	static int gethotpvalue_sm3(byte[] key, byte[] text, int digits) {
		byte[] temp = hmac_sm3(key, text);

		int offset;

		// Mask 0x1b (27) limits the offset to 0..27, so offset+3 is at most 30 and stays inside
		// the 32-byte SM3 digest.
		offset = temp[31] & 0x1b;

		int otp = ((temp[offset] & 0x7F) << 24)
				| ((temp[offset + 1] & 0xFF) << 16)
				| ((temp[offset + 2] & 0xFF) << 8) | (temp[offset + 3] & 0xFF);

		return otp % BUtil.DIGITS_POWER[digits];
	}

	/**
	 * PBKDF2算法单个UR的计算
	 * 
	 * @param mk
	 *            byte[] 口令密钥
	 * @param salt
	 *            byte[] 种子(SI/SC/DI/DC)
	 * @param rc
	 *            int 迭代次数
	 * @param u
	 *            byte[] 计算结果存入的数组
	 * @param b
	 *            int 分组索引（从1开始）
	 */
	private static void derive_u_sm3(byte[] mk, byte[] salt, int rc, byte[] u,
			int b) {

		byte[] init = new byte[salt.length + 4];
		byte[] counter = new byte[4];
		// Only the low 8 bits of the block index are stored, in the last counter byte, so indexes
		// above 255 wrap.
		counter[3] = (byte) b;
		System.arraycopy(salt, 0, init, 0, salt.length);
		System.arraycopy(counter, 0, init, salt.length, 4);
		byte[] j = hmac_sm3(mk, init);
		// u starts as U1, then each of the rc-1 later HMACs over the previous U is XORed in, as in
		// derive_u_sha1 but with 32-byte blocks.
		System.arraycopy(j, 0, u, 0, 32);

		for (int c = 1; c < rc; c++) {
			byte[] k = hmac_sm3(mk, j);
			for (int i = 0; i < 32; i++) {
		        u[i] ^= k[i];
				j[i] = k[i];
			}
		}
	}

	/**
	 * PBKDF2算法KEY的计算
	 * 
	 * @param mk
	 *            byte[] 口令KEY
	 * @param salt
	 *            byte[] 种子(SI/SC/DI/DC)
	 * @param rc
	 *            int 迭代次数
	 * @param key
	 *            byte[] 计算结果写入的区域
	 */
	static void derive_key_sm3(byte[] mk, byte[] salt, int rc, byte[] key) {

		byte[] u = new byte[32];
		int l, r, b, offset, dklen;
		dklen = key.length;
		// Same block split as derive_key_sha1 with 32-byte blocks: dklen 40 gives l 2 and r 8.
		if (dklen % 32 != 0) {
			l = dklen / 32 + 1;
		} else {
			l = dklen / 32;
		}
		r = (dklen - (l - 1) * 32);
		offset = 0;
		for (b = 1; b < l; b++) {
			derive_u_sm3(mk, salt, rc, u, b);
			System.arraycopy(u, 0, key, offset, 32);
			offset += 32;
		}
		derive_u_sm3(mk, salt, rc, u, b);
		System.arraycopy(u, 0, key, offset, r);
	}

	static int sm3_DPasswd(byte[] key, long t, Integer c, byte[] q, int digits) {

		// Converts the time to 8 big-endian bytes and the optional counter to 4 big-endian bytes,
		// so the byte[] overload's length checks always pass for these two.
		return (c == null) ? sm3_DPasswd(key, long2bytes(t), null, q, digits)
				: sm3_DPasswd(key, long2bytes(t), int2bytes(c.intValue()), q, digits);

	}

	static int sm3_DPasswd(byte[] key, byte[] t, byte[] c, byte[] q, int digits) {
		if(key==null || key.length<16)
			throw new IllegalArgumentException("Parameters [KEY] length is not correct.");
		// At least one of T, C and Q must be given, and the key must be at least 16 bytes.
		if(t==null && c==null && q==null)
			throw new IllegalArgumentException("Parameters [KEY|T|C|Q] can't all is empty.");
		if(t!=null && t.length!=8)
			throw new IllegalArgumentException("Parameters [T] length is not correct.");
		
		if(c!=null && c.length!=4)
			throw new IllegalArgumentException("Parameters [C] length is not correct.");
		
		byte[] sm_id = Mem.append(t, c, q);
		
		if(sm_id==null)
			throw new IllegalArgumentException("Parameters [ID(T|C|Q)] length is not correct.");
		// The ID is zero-padded on the right to at least 16 bytes before the key is prepended and
		// the result is hashed with SM3.
		if (sm_id.length < 16) {
			sm_id = Mem.append(sm_id, new byte[16 - sm_id.length]);
		}

		byte[] sm_i = Mem.append(key, sm_id);

		byte[] digest = new byte[32];
		SM3.sm3_csum(sm_i, sm_i.length, digest, true);

		// Adds the eight big-endian 32-bit words of the 32-byte digest; the sum is at most
		// 8*(2^32-1), so it fits in a long without overflow.
		long otp = BUtil.bytes2long(digest, 0, 4) + BUtil.bytes2long(digest, 4, 4)
				+ BUtil.bytes2long(digest, 8, 4) + BUtil.bytes2long(digest, 12, 4)
				+ BUtil.bytes2long(digest, 16, 4) + BUtil.bytes2long(digest, 20, 4)
				+ BUtil.bytes2long(digest, 24, 4) + BUtil.bytes2long(digest, 28, 4);

		// Math.pow makes the first reduction a double operation; sums below 2^35 are exact in a
		// double, so the result is the low 32 bits of the sum, then reduced mod 10^digits.
		return (int) ((otp % Math.pow(2, 32)) % BUtil.DIGITS_POWER[digits]);
	}

	/**
	 * 算法计算HOTP值, 动态口令长度为digits位
	 * 
	 * @param key
	 *            byte[] 密钥
	 * @param text
	 *            byte[] 计数器Counter值
	 * @param digits
	 *            int 口令长度（1-9）
	 * @return int 动态口令(digits位)
	 */
	static int hotp_sm3(byte[] key, byte[] text, int digits) {
		byte[] temp = hmac_sm3(key, text);

		int offset;

		offset = temp[31] & 0x1b;

		int otp = ((temp[offset] & 0x7F) << 24)
				| ((temp[offset + 1] & 0xFF) << 16)
				| ((temp[offset + 2] & 0xFF) << 8) | (temp[offset + 3] & 0xFF);

		return otp % BUtil.DIGITS_POWER[digits];
	}
	
	static byte[] short2bytes(int i){
		
		// Only the first two bytes are written, big-endian low 16 bits; bytes 2 and 3 stay zero.
		byte[] b=new byte[4];
		
		b[0] = (byte) (i >> 8);
		b[1] = (byte) i;
		
		return b;
		
	}
	
	static short bytes2Short(byte[] b){
		
		// Reads b[0..1] big-endian; masking the low byte stops its sign from clearing the high
		// byte.
		return (short) (b[0]<<8 | b[1]&0xff);
		
	}

	static synchronized boolean checkmd5(String chapChallenge, String chapPwd, String prn) {
		
		// chapPwd is "0x"-prefixed hex: its first byte is the identifier and the next 16 bytes
		// should be MD5(identifier || prn bytes || challenge bytes). prn.getBytes() uses the
		// platform default charset.
		byte chapIdentifier = hexStringToByte(chapPwd)[0];
        byte[] chapPassword = new byte[17];
        chapPassword[0] = chapIdentifier;
		MessageDigest md5 = getMd5Digest();
		byte[] ccb;
		md5.reset();
		md5.update(chapIdentifier);
		md5.update(prn.getBytes());
		ccb = hexStringToByte(chapChallenge);
        System.arraycopy(md5.digest(ccb), 0, chapPassword, 1, 16);
		// Compares the whole decoded chapPwd, so it must be exactly 17 bytes to match.
		return java.util.Arrays.equals(hexStringToByte(chapPwd), chapPassword);
	}
	/**
	 * Retrieve MD5 message digest
	 */
	protected static MessageDigest getMd5Digest() {
		// Not synchronized itself; the shared instance is created and used only inside checkmd5's
		// class lock.
		if (md5Digest == null) {
			try {
				md5Digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException nsae) {
				throw new RuntimeException("md5 digest not available", nsae);
			}
		}
		return md5Digest;
	}
	
	 public static String getHexString(byte data[]) {

	       // 创建StringBuffer对象，内容为字符串"0x"
	       StringBuffer hex = new StringBuffer("0x");

	       // 如果传递过来的byte数组不为null
	       if (data != null) {

	           // 循环处理数组中的每一个字节
	           for (int i = 0; i < data.length; i++) {

	              // 将字节内容(0~255)转换为十六进制字符串，不足两位时前补0
	              String digit = Integer.toString(data[i] & 0xff, 16);
	              // Integer.toString gives lowercase without leading zeros, so single digits are
	              // padded; {0x0A} gives "0x0a". Null input gives just "0x".
	              if (digit.length() < 2) {
	                  hex.append('0');
	              }
	              hex.append(digit);
	           }
	       }

	       // 返回拼接后的十六进制字符串
	       return hex.toString();

	   }
	 public static byte[] hexStringToByte(String hex) {
		 
		 // Always drops the first two characters, expecting a prefix like the "0x" from
		 // getHexString; without one, the first byte is lost.
		 hex=hex.substring(2);
		 
         int len = (hex.length() / 2);
         byte[] result = new byte[len];
         char[] achar = hex.toCharArray();
         for (int i = 0; i < len; i++) {
                 int pos = i * 2;
                 int i1 = ((byte)(BUtil.toByte(achar[pos]) * 16
                                 + BUtil.toByte(achar[pos + 1])));
                 
                 if(i1>127) i1 -= 256;
                 result[i] = (byte) i1;
         }
         return result;
}
 private static int toByte(char c) {
         // Case-insensitive; a non-hex character gives -1.
         return "0123456789ABCDEF".indexOf(("" + c).toUpperCase().charAt(0));
 }
 
 public static byte[] hexStringToBytes(String hexString) {   
	 
	  byte[] d;
     // Null or empty input gives null. Unlike hexStringToByte, no prefix is stripped.
     if (hexString == null || hexString.equals("")) {   
             d = null;   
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
     // Expects an uppercase character; anything else gives -1.
     return (byte) "0123456789ABCDEF".indexOf(c);   
 } 
 
 public static byte[] join(byte[] b1,byte[] b2){
	 
	 // Both arrays must be non-null; b1 comes first.
	 byte[] b=new byte[b1.length+b2.length];
	 
	 System.arraycopy(b1, 0, b, 0, b1.length);
	 System.arraycopy(b2, 0, b, b1.length, b2.length);
	 
	 return b;
	 
 }

 /**
  * Pads b with m up to min bytes: is true pads on the right, false on the left, so {1,2} with min
  * 4, m 0 and is false gives {0,0,1,2}. An array already at least min long is returned as the same
  * object, and null or empty input gives min copies of m.
  */
 public final static byte[] makeUp(final byte[] b,int min,final byte m,final boolean is){
		byte[] b1;
		
		if (b==null||b.length==0){
			b1=new byte[min];
			for (int i=0;i<b1.length;i++) b1[i]=m;
			return  b1;
		}	
		else if(b.length>=min)
			b1=b;
		else {
			b1=new byte[min];
			if (is) {//右填充时
				System.arraycopy(b, 0, b1, 0, b.length);
				for (int i=b.length;i<b1.length;i++) b1[i]=m;
			}
			else {//左填充时
				for (int i=0;i<min-b.length;i++) b1[i]=m;
				System.arraycopy(b, 0, b1, min-b.length, b.length);
			}
		}
		
		return b1;
	}
}
