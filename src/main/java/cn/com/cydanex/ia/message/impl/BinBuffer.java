/*
 * Serializes an indexed list of values into a tagged binary record on top of BinStream, and
 * decodes it back. Each set overload writes one item as a 2-byte big-endian id, a 1-byte type tag
 * from TypeTraits.type_id and the value. get walks the stream, lets load_val switch on the tag and
 * places each value at its id. Nested Message values and Message arrays are encoded recursively
 * through encode as length-prefixed byte arrays and rebuilt through load_message. encode and
 * decode wrap a whole Object array in one call.
 */
package cn.com.cydanex.ia.message.impl;

import cn.com.cydanex.ia.message.Message;
import cn.com.cydanex.ia.message.TypeTraits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final public class BinBuffer {
	/**
	 * The set calls append at the end of this stream, while get and load_val advance its read
	 * cursor from position 0.
	 */
	BinStream buff = null;

	public BinBuffer() {
		buff = new BinStream();
	}

	public BinBuffer(int cap) {
		buff = new BinStream(cap);
	}

	public BinBuffer(byte[] buf) {
		buff = new BinStream(buf);
	}

	/**
	 * Writes o[i] under id i, so decode returns the same positions. A null element writes nothing
	 * and comes back as null only if a later id follows. Returns null for a null array, and cap
	 * only sizes the first allocation.
	 */
	final static public byte[] encode(Object[] o, int cap) {
		if ( o != null ) {
			BinBuffer nb = new BinBuffer(cap);
			for ( int i = 0; i < o.length; i++ )
				nb.set(i, o[i]);
			return nb.to_bytes();
		}
		return null;
	}

	final static public Object[] decode(byte[] buff) {
		return new BinBuffer(buff).get();
	}

	final public byte[] to_bytes() {
		return buff.to_bytes();
	}

	/**
	 * A nested message is a byte array holding its own complete record, which a fresh BinBuffer
	 * decodes; a bad length prefix yields null.
	 */
	final private Message load_message() {
		byte[] b = buff.load_byte_array();
		return b == null ? null : new Message(Arrays.asList(new BinBuffer(b).get()));
	}

	/**
	 * The tag is masked to 0..255 and must equal the tag that TypeTraits.type_id gave the matching
	 * set overload; an unknown tag throws. A malformed length leaves o null with the stream's
	 * error flag set, and get still stores that null at the id.
	 */
	final private Object load_val() {
		Object o = null;
		switch (buff.load_byte() & 0xff) {
		case 1:
			o = buff.load_byte();
			break;
		case 2:
			o = buff.load_short();
			break;
		case 3:
			o = buff.load_int();
			break;
		case 4:
			o = buff.load_long();
			break;
		case 5:
			o = buff.load_float();
			break;
		case 6:
			o = buff.load_double();
			break;
		case 7:
			o = buff.load_string();
			break;
		case 8:
			o = load_message();
			break;
		case 17:
			o = buff.load_byte_array();
			break;
		case 18:
			o = buff.load_short_array();
			break;
		case 19:
			o = buff.load_int_array();
			break;
		case 20:
			o = buff.load_long_array();
			break;
		case 21:
			o = buff.load_float_array();
			break;
		case 22:
			o = buff.load_double_array();
			break;
		case 23:
			o = buff.load_string_array();
			break;
		case 24: {
			// Requires at least len bytes to remain, since each message takes at least its
			// one-byte length prefix; otherwise the error flag is set and o stays null.
			int len = buff.len_load();
			if ( len < 0 || !buff.check_buff_size(len) )
				break;
			List<Message> lm = new ArrayList<Message>(len);
			for ( int i = 0; i < len; i++ )
				lm.add(load_message());
			o = lm.toArray(new Message[0]);
		}
			break;
		default:
			throw new RuntimeException("Unsupported message item type.");
		}
		return o;
	}

	/**
	 * Reads until the stream's error flag is set, so a truncated tail ends the loop. The id is
	 * read unsigned, so stored ids 0..65535 map straight to list indexes.
	 */
	final public Object[] get() {
		ArrayList<Object> al = new ArrayList<Object>(16);
		while (buff.good()) {
			int id = buff.c_int(buff.load_short());
			if ( !buff.good() )
				break;

			// ids that were never written are left as null
			int i = id - al.size();
			while (i-- > 0) {
				al.add(null);
			}

			// Example: after ids 1, 2 and 3 the list holds 4 entries; id 16 pads indexes 4..15
			// with null and appends at 16. A later id 4 then takes the set branch, so ids may
			// arrive in any order and a repeated id overwrites the earlier value.
			if ( id < al.size() )
				al.set(id, load_val());
			else
				al.add(id, load_val());
		}
		return al.toArray();
	}

	/**
	 * Every typed overload writes the same three parts: the id truncated to 16 bits, the tag byte,
	 * then the value in BinStream's format.
	 */
	final public void set(int id, byte v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, short v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, int v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, long v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, float v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, double v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, String v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, byte[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, short[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, int[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, long[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, float[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, double[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, String[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	final public void set(int id, Message v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(encode(v.get_params().toArray(), 256));
	}

	/**
	 * Writes the count in len_save format, then one encoded record per message, matching case 24
	 * of load_val.
	 */
	final public void set(int id, Message[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v));
		buff.len_save(v.length);
		for ( int i = 0, len = v.length; i < len; i++ )
			buff.save(encode(v[i].get_params().toArray(), 256));
	}

	/**
	 * A null value writes nothing, so its id is absent from the stream. Types outside this list,
	 * such as Boolean or Character, throw.
	 */
	final public void set(int id, Object v) {
		if ( v == null )
			return;

		if ( v instanceof String )
			set(id, (String) v);
		else if ( v instanceof Integer )
			set(id, (int) v);
		else if ( v instanceof Message )
			set(id, (Message) v);
		else if ( v instanceof String[] )
			set(id, (String[]) v);
		else if ( v instanceof Message[] )
			set(id, (Message[]) v);
		else if ( v instanceof byte[] )
			set(id, (byte[]) v);
		else if ( v instanceof Byte )
			set(id, (byte) v);
		else if ( v instanceof Short )
			set(id, (short) v);
		else if ( v instanceof Long )
			set(id, (long) v);
		else if ( v instanceof Float )
			set(id, (float) v);
		else if ( v instanceof Double )
			set(id, (double) v);
		else if ( v instanceof short[] )
			set(id, (short[]) v);
		else if ( v instanceof int[] )
			set(id, (int[]) v);
		else if ( v instanceof long[] )
			set(id, (long[]) v);
		else if ( v instanceof float[] )
			set(id, (float[]) v);
		else if ( v instanceof double[] )
			set(id, (double[]) v);
		else
			throw new RuntimeException("Unsupported message item type.");
	}

	/**
	 * Demo round trip: writes id 16 ahead of ids 4..15, decodes, and prints each entry; index 0
	 * prints null because no id 0 was written.
	 */
	public static void main(String[] args) {
		System.out.println(String.valueOf(new double[] { 10, 10, 10, 10, 10, 10, 10 }));
		System.out.println(String.valueOf(new int[] { 10, 10, 10, 10, 10, 10, 10 }));

		BinBuffer nb = new BinBuffer();
		nb.set(1, (byte) 1);
		nb.set(2, (short) 2);
		nb.set(3, 3);

		nb.set(16, new Message(Arrays.asList(new Object[] { 0, "1", null, null, "22222" })));

		nb.set(4, (long) 4);
		nb.set(5, (float) 5.5555555);
		nb.set(6, 6.6666666666666);
		nb.set(7, "777777777777");
		nb.set(8, "88888888888".getBytes());

		nb.set(9, new short[] { 9, 9, 9, 9, 9 });
		nb.set(10, new short[] { 10, 10, 10, 10, 10, 10, 10 });
		nb.set(11, new int[] { 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11 });
		nb.set(12, new long[] { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 });
		nb.set(13, new float[] { 13.1313f, 13.1313f, 13.1313f });
		nb.set(14, new double[] { 14.1414f, 14.1414f, 14.1414f });
		nb.set(15, new String[] { "string", "string", "string", "string", "string", "string", "string", "string", "string", "string", "string", "string", "string" });

		byte[] b = nb.to_bytes();

		BinBuffer nn = new BinBuffer(b);
		Object[] t = nn.get();
		for (int i = 0; i < t.length; i++) {
			System.out.println(t[i]);
		}
	}
}
