/*
 * Derives per-client keys with Sm3.csum_ex from a root key, and encrypts payloads with Sm4 under a
 * session key that depends on a random R. set_root_key must run before the first derived client
 * key is needed, unless set_client_key has fixed one key for every client. Encrypt pads the data
 * and writes client id, R, ciphertext and an XOR checksum. Dencrypt loads those fields in the same
 * order, rebuilds the session key from the id and R, then checks and strips the padding.
 */
package cn.com.cydanex.ss.message;

import cn.com.cydanex.ia.message.encrypt.Base16;
import cn.com.cydanex.ia.message.encrypt.Mem;
import cn.com.cydanex.ia.message.encrypt.Sm3;
import cn.com.cydanex.ia.message.encrypt.Sm4;
import cn.com.cydanex.ia.message.impl.BinStream;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public final class MessageEncrypt {

	/**
	 * Holds 32 bytes from Sm3.csum of the root passphrase; it is null until set_root_key succeeds.
	 */
	static byte[] m_comm_root_key = null;

    /**
     * Caches each client id's derived key. Access is guarded by locking on the map itself.
     */
    static Map g_client_key = new TreeMap();
	
	/**
	 * When set, this key is returned for every client id and the cache is bypassed.
	 */
	static byte[] m_client_key = null;
	
	static Random m_rand = new SecureRandom(); 
	
	/**
	 * Returns len zeroed bytes overlaid with the first min(len, d.length) bytes of d. A null d
	 * gives all zeros.
	 */
	static private byte [] copyOf(byte [] d , int len )
	{
		byte [] ret = new byte[len];
		if( d != null ) {
			System.arraycopy(d, 0, ret, 0 , len>d.length?d.length:len);
		}
		return ret;
	}
	
	static public void set_root_key(String comm_root_key)
	{
		byte [] bt = null ;
		try {
			bt = comm_root_key.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return ;
		}
		m_comm_root_key = new byte[32];
		Sm3.csum(bt, bt.length, m_comm_root_key);
	}
	
	/**
	 * A null string leaves the current client key unchanged.
	 */
	static public void set_client_key(String client_key_base16) {
		
		if( client_key_base16 != null ) {
			set_client_key(Base16.decode(client_key_base16));
		}
	}
	
	/**
	 * Stores a copy, so later changes to the caller's array have no effect.
	 */
	static public void set_client_key(byte [] client_key) {
		m_client_key = new byte[client_key.length];
		System.arraycopy(client_key, 0, m_client_key, 0, m_client_key.length);
	}	
	
	static public String get_client_key_base16(String clientid) {
		return Base16.encode(get_client_key(clientid));
	}
	
	/**
	 * Derives a key from the root key and the client id's UTF-8 bytes once per id. The lookup and
	 * the insert happen under one lock, so concurrent first calls for an id compute it once. The
	 * cached array itself is returned.
	 */
	static public byte [] get_client_key(String clientid) {
		
		byte [] client_key = null;
		if( m_client_key != null ) {
			client_key = m_client_key ;
		}
		else 
		{
			synchronized (MessageEncrypt.g_client_key ){
				client_key = (byte[]) MessageEncrypt.g_client_key.get(clientid);
				if( client_key == null ) {
					client_key = new byte[32];
					byte [] bt = null ;
					try {
						bt = clientid.getBytes("utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return null;
					}
					Sm3.csum_ex(MessageEncrypt.m_comm_root_key, MessageEncrypt.m_comm_root_key.length, bt, bt.length, client_key);					
					MessageEncrypt.g_client_key .put(clientid, client_key);
				}			
			}
		}
		return client_key ;
	}
	
	/**
	 * Both ends must use the same client id and R to derive the same Sm4 key.
	 */
	static public int [] mk_comm_key(String clientid,int R){
		byte [] client_key = get_client_key(clientid);
		byte [] bt = Mem.int2byte(new byte[4], 0, R, true);
		byte [] digest = new byte [32];
		Sm3.csum_ex(client_key, client_key.length, bt, bt.length, digest);
		return Mem.ba2ia(digest, digest.length, true);
	}
	
	/**
	 * XORs byte i into slot i mod 4, then reads the four slots as an int. For example, bytes 01 02
	 * 03 04 05 fold to 04 02 03 04.
	 */
	static int check_xor_32(byte [] d)
	{
		byte [] ret = new byte[4];
		Mem.memset(ret, (byte) 0, 4);
		int len = d.length ;
		for( int i = 0 ; i < len ; ++i )
		{
			ret[i%4] ^= d[i]; 
		}
		return Mem.byte2int(ret, 0, true);
	}
	@SuppressWarnings("deprecation")
	static public byte [] Encrypt(byte [] d,String client_id) {
		int R = 0;
		synchronized(m_rand) {
			R = m_rand.nextInt();
		}
		// Rounds up to a multiple of 16 and always adds at least one byte. 21 bytes pad to 32 with
		// 11 bytes of value 11; 16 bytes pad to 32 with 16 bytes of value 16.
		int pad_len = ((d.length + 16)>>4)<<4;
		int pad = pad_len-d.length;
		byte[] bs = copyOf(d,pad_len);
		for( int i = (pad_len-pad) ; i < pad_len ; ++i ) {
			bs[i] = (byte) pad; 
		}
		int [] comm_key = mk_comm_key(client_id, R);
		BinStream bs1 = new BinStream(512);
		// The checksum covers the padded plaintext, so Dencrypt checks it after decrypting.
		int xor32 = check_xor_32(bs);
		System.out.println(client_id);
		System.out.println(R);
		System.out.println(xor32);
		return bs1.save(client_id)
				  .save(R)
				  .save(new Sm4(comm_key, 0).Encrypt(bs))
				  .save(xor32)
				  .to_bytes();
	}
	
	/**
	 * Appends the sender's id to client_id and returns the plaintext. It returns null when
	 * bs1.good() is false, the checksum differs, or the last byte is not a valid pad length.
	 */
	static public byte [] Dencrypt(byte [] buff,StringBuffer client_id) {
		byte [] bs = null;
		BinStream bs1 = new BinStream(buff);
		int R = 0;
		byte [] ed = null;
		int xor32 = 0;
		client_id.append(bs1.load_string());
		R = bs1.load_int();
		ed = bs1.load_byte_array();
		xor32 = bs1.load_int();
		int [] comm_key = mk_comm_key(client_id.toString(), R);
		System.out.println(client_id);
		System.out.println(R);
		System.out.println(xor32);
		if( bs1.good() ) {			
			bs = new Sm4(comm_key).Decrypt(ed);
			// The last byte is the pad count, so a 32-byte block ending in 11 keeps 21 bytes. A
			// byte value above 127 reads as negative and is rejected.
			if( check_xor_32(bs) == xor32 && bs.length > 0 && bs[bs.length-1] >= 0 && bs[bs.length-1] <= bs.length ) {
				bs = copyOf(bs,bs.length - bs[bs.length-1]);
			}
			else
			{
				bs = null;
			}
		}
		return bs;
	}
	
	/**
	 * Drops the sender's client id.
	 */
	static public byte [] Dencrypt(byte [] buff)
	{
		return Dencrypt(buff,new StringBuffer());
	}
	
	static void print(int [] a){
		for( int i = 0 ; i < a.length ; ++i) {
			System.out.println(String.format("%08X",a[i]));
		}
	}
	
	/**
	 * Sets a root key, prints a derived client key, and round-trips a sample string through
	 * Encrypt and Dencrypt.
	 */
	static public void main(String [] args)
	{
		MessageEncrypt.set_root_key("demo");
		System.out.println(MessageEncrypt.get_client_key_base16("demo"));
		byte [] tmp = MessageEncrypt.Encrypt("1234567890abcdefghijk".getBytes(), "123456");
	    StringBuffer sb = new StringBuffer();
	    byte [] o = MessageEncrypt.Dencrypt(tmp,sb);
		try {
			System.out.println(new String(o,"utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
}
