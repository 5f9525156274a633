/*
 * Growable big-endian byte buffer that appends primitives, strings and arrays at a write end and
 * reads them back through a separate read cursor. Writes go through grow, which enlarges the
 * backing array by half until it fits. Arrays and strings carry a variable-width length prefix
 * from len_save, which len_load reverses. Reads check the remaining bytes first; on a shortfall
 * they set an error flag that good reports and return -1 or null instead of throwing, so callers
 * such as BinBuffer test good after reading.
 */
package cn.com.cydanex.ia.message.impl;

import cn.com.cydanex.ia.message.TypeTraits;

import java.io.UnsupportedEncodingException;

final public class BinStream {
	private final static int min_buf_size = 128;
	private byte[] _buff = null;
	/**
	 * Both the write end and the read limit; bytes past it are spare capacity.
	 */
	private int _len = 0;
	private int _pos = 0;
	/**
	 * Nonzero once a read ran short; no shown method clears it.
	 */
	private int _buff_error = 0;

	public BinStream() {
		grow(min_buf_size);
	}

	public BinStream(int len) {
		grow(len);
	}

	public BinStream(byte[] buff) {
		_buff = buff;
		_len = buff.length;
	}

	public BinStream(byte[] buff, int len) {
		_buff = buff;
		_len = len;
	}

	public byte[] to_bytes() {
		return to_bytes(0);
	}

	/**
	 * Copies bytes skip_len up to _len into a new array. It returns null rather than an empty
	 * array when nothing remains or skip_len is negative, so an empty stream gives null.
	 */
	public byte[] to_bytes(int skip_len) {
		byte[] ret = null;

		if ( skip_len >= 0 ) {
			int len = size() - skip_len;
			if ( len > 0 ) {
				ret = new byte[len];
				System.arraycopy(_buff, skip_len, ret, 0, len);
			}
		}

		return ret;
	}

	public boolean good() {
		return _buff_error == 0;
	}

	/**
	 * Only tests; unlike check_buff_size, it never sets the error flag.
	 */
	public boolean can_read(int len) {
		return good() && can_read(len, _pos);
	}

	public boolean can_read(int len, int pos) {
		return pos + len <= _len;
	}

	boolean check_buff_size(int len) {
		return check_buff_size(len, _pos);
	}

	boolean check_buff_size(int len, int pos) {
		boolean ok = true;
		if ( pos + len > _len ) {
			_buff_error = 1;
			ok = false;
		}
		return ok;
	}

	/**
	 * Multiplies in long so a huge count cannot overflow, and rejects it before any array is
	 * allocated: len 0x20000000 with elem_size 8 needs 4 GiB and fails here. Also rejects the -1
	 * that len_load returns on a short prefix.
	 */
	private boolean check_array_len(int len, int elem_size) {
		if ( len < 0 || (long) len * elem_size > (long) _len - _pos ) {
			_buff_error = 1;
			return false;
		}
		return true;
	}

	public int size() {
		return _len;
	}

	public void ppos(int pos) {
		_len = pos;
	}

	public int gpos() {
		return _pos;
	}

	public void gpos(int pos) {
		_pos = pos;
	}

	public void reserve(int len) {
		if ( len > _buff.length ) {
			byte[] t = new byte[len];
			System.arraycopy(_buff, 0, t, 0, _len);
			_buff = t;
		}
	}

	/**
	 * Example: with a 128-byte array and cap 200, n goes 128, 192, 288, so the array becomes 288
	 * bytes.
	 */
	void grow(int cap) {
		if ( _buff == null ) {
			_buff = new byte[Math.max(cap, min_buf_size)];
			return;
		}

		if ( cap < _buff.length )
			return;

		int n = Math.max(_buff.length, min_buf_size);
		while (n < cap) {
			n += (n >> 1);
		}
		reserve(n);
	}

	public BinStream save(byte b) {
		grow(_len + 1);
		_buff[_len++] = b;
		return this;
	}

	public BinStream save(short i) {
		grow(_len + 2);
		_buff[_len++] = (byte) ((i >>> 8) & 0xff);
		_buff[_len++] = (byte) ((i) & 0xff);
		return this;
	}

	/**
	 * Writes at an absolute position and extends _len only if the write reaches past it.
	 */
	public BinStream save(short i, int pos) {
		grow(pos + 2);
		_buff[pos++] = (byte) ((i >>> 8) & 0xff);
		_buff[pos++] = (byte) ((i) & 0xff);
		if ( _len < pos )
			_len = pos;
		return this;
	}

	public BinStream save(int i) {
		grow(_len + 4);
		_buff[_len++] = (byte) ((i >>> 24) & 0xff);
		_buff[_len++] = (byte) ((i >>> 16) & 0xff);
		_buff[_len++] = (byte) ((i >>> 8) & 0xff);
		_buff[_len++] = (byte) ((i) & 0xff);
		return this;
	}

	public BinStream save(int i, int pos) {
		grow(pos + 4);
		_buff[pos++] = (byte) ((i >>> 24) & 0xff);
		_buff[pos++] = (byte) ((i >>> 16) & 0xff);
		_buff[pos++] = (byte) ((i >>> 8) & 0xff);
		_buff[pos++] = (byte) ((i) & 0xff);
		if ( _len < pos )
			_len = pos;
		return this;
	}

	public BinStream save(long i) {
		save((int) (i >>> 32));
		return save((int) (0xffffffffL & i));
	}

	public BinStream save(float f) {
		return save(Float.floatToIntBits(f));
	}

	public BinStream save(double f) {
		return save(Double.doubleToLongBits(f));
	}

	// lengths below 0xff take one byte; 0xff escapes to a short, 0xff 0xffff to an int
	public BinStream len_save(int len) {
		// Example: 300 is written as 0xff 0x01 0x2c. A length of exactly 0xff also needs the
		// escape, because a lone 0xff byte means a short follows.
		if ( len < 0xff )
			save((byte) len);
		else if ( len < 0xffff ) {
			save((byte) 0xff);
			save((short) len);
		} else {
			// Lengths of 0xffff and above take 7 bytes: 0xff, then 0xff 0xff, then the int.
			save((byte) 0xff);
			save((short) 0xffff);
			save(len);
		}
		return this;
	}

	/**
	 * Stored as UTF-8 bytes behind a byte-array prefix, so the prefix counts bytes, not chars.
	 */
	public BinStream save(String s) {
		try {
			save(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return this;
	}

	public BinStream save(byte[] s) {
		// 7 covers the largest length prefix, 1 + 2 + 4 bytes.
		grow(_len + s.length + 7);
		len_save(s.length);
		System.arraycopy(s, 0, _buff, _len, s.length);
		_len += s.length;
		return this;
	}

	public BinStream save(short[] s) {
		// Pre-sizes once from TypeTraits.sizeof; each element save still calls grow.
		grow(_len + TypeTraits.sizeof(s) + 4);
		len_save(s.length);
		for ( int i = 0, len = s.length; i < len; i++ )
			save(s[i]);
		return this;
	}

	public BinStream save(int[] s) {
		grow(_len + TypeTraits.sizeof(s) + 4);
		len_save(s.length);
		for ( int i = 0, len = s.length; i < len; i++ )
			save(s[i]);
		return this;
	}

	public BinStream save(long[] s) {
		grow(_len + TypeTraits.sizeof(s) + 4);
		len_save(s.length);
		for ( int i = 0, len = s.length; i < len; i++ )
			save(s[i]);
		return this;
	}

	public BinStream save(float[] s) {
		grow(_len + TypeTraits.sizeof(s) + 4);
		len_save(s.length);
		for ( int i = 0, len = s.length; i < len; i++ )
			save(s[i]);
		return this;
	}

	public BinStream save(double[] s) {
		grow(_len + TypeTraits.sizeof(s) + 4);
		len_save(s.length);
		for ( int i = 0, len = s.length; i < len; i++ )
			save(s[i]);
		return this;
	}

	public BinStream save(String[] s) {
		len_save(s.length);
		for ( int i = 0, len = s.length; i < len; i++ )
			save(s[i]);
		return this;
	}

	/**
	 * Widens without sign extension: (byte) 0xff gives 255, not -1.
	 */
	final public int c_int(byte b) {
		return 0xff & b;
	}

	final public int c_int(short b) {
		return 0xffff & b;
	}

	final public long c_long(int i) {
		return 0xffffffffL & i;
	}

	public byte load_byte() {
		// On a shortfall it returns -1, sets the error flag and leaves the read cursor unchanged.
		return !check_buff_size(1) ? (byte) -1 : (_buff[_pos++]);
	}

	public byte load_byte(int pos) {
		return !can_read(1, pos) ? (byte) -1 : (_buff[pos++]);
	}

	public short load_short() {
		if ( !check_buff_size(2) )
			return -1;
		int ret = c_int(_buff[_pos++]);
		ret = ret << 8;
		return (short) (ret | c_int(_buff[_pos++]));
	}

	public short load_short(int pos) {
		if ( !can_read(2, pos) )
			return -1;
		int ret = c_int(_buff[pos++]);
		ret = ret << 8;
		return (short) (ret | c_int(_buff[pos++]));
	}

	public int load_int() {
		// After a failure both halves read as 0xffff, so the result is -1.
		int ret = c_int(load_short());
		ret = ret << 16;
		return ret | c_int(load_short());
	}

	public int load_int(int pos) {
		if ( !can_read(4, pos) )
			return -1;
		int ret = c_int(load_short(pos));
		ret = ret << 16;
		return ret | c_int(load_short(pos + 2));
	}

	public long load_long() {
		// Java evaluates the left operand first, so the high int is read before the low int.
		return c_long(load_int()) << 32 | c_long(load_int());
	}

	public float load_float() {
		return Float.intBitsToFloat(load_int());
	}

	public double load_double() {
		return Double.longBitsToDouble(load_long());
	}

	/**
	 * can_read is checked before each step, so a -1 from load_byte or load_short here is the
	 * escape value, not a failure. A short prefix returns -1 without setting the flag; the
	 * caller's check_array_len then sets it. Example: 0xff 0x01 0x2c gives 300.
	 */
	public int len_load() {
		if ( !can_read(1) )
			return -1;

		byte szb = load_byte();
		if ( szb != -1 )
			return szb & 0xff;

		if ( !can_read(2) )
			return -1;

		short sz2 = load_short();
		if ( sz2 != -1 )
			return sz2 & 0xffff;

		if ( !can_read(4) )
			return -1;

		return load_int();
	}

	public byte[] load_byte_array() {
		int len = len_load();
		// A bad or truncated prefix yields null with the error flag set.
		if ( !check_array_len(len, 1) )
			return null;
		byte[] ret = new byte[len];
		System.arraycopy(_buff, _pos, ret, 0, len);
		_pos += len;
		return ret;
	}

	public short[] load_short_array() {
		int len = len_load();
		if ( !check_array_len(len, 2) )
			return null;
		short[] ret = new short[len];
		for ( int i = 0; i < len; i++ )
			ret[i] = load_short();
		return ret;
	}

	public int[] load_int_array() {
		int len = len_load();
		if ( !check_array_len(len, 4) )
			return null;
		int[] ret = new int[len];
		for ( int i = 0; i < len; i++ )
			ret[i] = load_int();
		return ret;
	}

	public long[] load_long_array() {
		int len = len_load();
		if ( !check_array_len(len, 8) )
			return null;
		long[] ret = new long[len];
		for ( int i = 0; i < len; i++ )
			ret[i] = load_long();
		return ret;
	}

	public float[] load_float_array() {
		int len = len_load();
		if ( !check_array_len(len, 4) )
			return null;
		float[] ret = new float[len];
		for ( int i = 0; i < len; i++ )
			ret[i] = load_float();
		return ret;
	}

	public double[] load_double_array() {
		int len = len_load();
		if ( !check_array_len(len, 8) )
			return null;
		double[] ret = new double[len];
		for ( int i = 0; i < len; i++ )
			ret[i] = load_double();
		return ret;
	}

	public String[] load_string_array() {
		int len = len_load();
		// Uses elem_size 1 because each string needs at least its one-byte prefix, which bounds
		// the count before allocating.
		if ( !check_array_len(len, 1) )
			return null;
		String[] ret = new String[len];
		for ( int i = 0; i < len; i++ )
			ret[i] = load_string();
		return ret;
	}

	public String load_string() {
		String s;
		byte[] b = load_byte_array();
		if ( b == null )
			return null;
		try {
			s = new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s = null;
		}
		return s;
	}

}
