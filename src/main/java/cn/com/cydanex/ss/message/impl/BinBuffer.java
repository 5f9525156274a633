/*
 * Converts message items to and from a binary stream made of records, each a short id, a one-byte
 * type tag and the value, with the array index of each item used as its id. Writing goes through
 * the set overloads: the Object overload picks the typed one by runtime type, and each typed one
 * appends id, tag (from TypeTraits.type_id) and value to the wrapped BinStream. Reading goes
 * through get, which reads ids and calls load_val to switch on the tag. The tags written by
 * TypeTraits.type_id must match the cases in load_val for a round trip to work. Message values
 * nest: their parameter list is encoded recursively into a byte array.
 */
package cn.com.cydanex.ss.message.impl;

import cn.com.cydanex.ia.message.impl.BinStream;
import cn.com.cydanex.ss.message.Message;
import cn.com.cydanex.ss.message.TypeTraits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 消息转换成二进制格式.
 */
public final class BinBuffer {

	/**
	 * 二进制流.
	 */
	BinStream buff = null;

	/**
	 * Instantiates a new bin buffer.
	 */
	public BinBuffer() {
		// Starts with an empty stream, ready for set calls and to_bytes.
		buff = new BinStream();
	}

	/**
	 * Instantiates a new bin buffer.
	 *
	 * @param cap
	 *            字节容量
	 */
	public BinBuffer(int cap) {
		// The capacity is only the expected size; encode_impl passes its cap argument through to
		// here.
		buff = new BinStream(cap);
	}

	/**
	 * Instantiates a new bin buffer.
	 *
	 * @param buf
	 *            原始消息经binstream处理后的字节数组
	 */
	public BinBuffer(byte[] buf) {
		// Wraps bytes that were produced by to_bytes, so that get can read them back.
		buff = new BinStream(buf);
	}

	/**
	 * 编码, 预期的字节容量.
	 *
	 * @param cap
	 *            预期的字节大小
	 * @return 基于预期的字节大小, 保存object[]中所有消息项, 如：object[10]保存10条 ,返回二进制消息
	 */
	public static final byte[] encode(Object[] o, int cap) {
		// A null input makes encode_impl return null, which is turned into an empty array here, so
		// callers never receive null.
		byte[] ret = encode_impl(o, cap);
		if (ret == null)
			ret = new byte[0];
		return ret;
	}

	/**
	 * 解码.
	 *
	 * @param buff
	 *            二进制字节数组
	 */
	public static final Object[] decode(byte[] buff) {
		return (new BinBuffer(buff)).get();
	}

	/**
	 * 编码实现.
	 *
	 * @param o
	 *            要编码的消息项
	 * @param cap
	 *            预期的字节容量
	 * @return 二进制消息, o为null时返回null
	 */
	private static final byte[] encode_impl(Object[] o, int cap) {
		byte bs[] = null;
		if (o != null) {
			// Each array index becomes the record id. Null elements are skipped by set(int,
			// Object), so they leave gaps that get fills with null again: {5, null, "a"} writes
			// ids 0 and 2 and decodes to [5, null, "a"].
			BinBuffer nb = new BinBuffer(cap);
			for (int i = 0;i < o.length;i++)
				nb.set(i, o[i]);
			bs = nb.to_bytes();
		}
		return bs;
	}

	/**
	 * To bytes.
	 *
	 * @return the byte[]
	 */
	public final byte[] to_bytes() {
		return buff.to_bytes();
	}

	/**
	 * 读取数据: 类型标识、具体值.
	 */
	private final Object load_val() {
		Object o;
		// The mask turns the signed byte into 0..255. Tags 1 to 8 are scalars, String and Message,
		// and tags 17 to 24 are their array forms.
		switch (buff.load_byte() & 0xFF) {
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
			// A nested Message is read back as a byte array, decoded by a fresh BinBuffer, and its
			// items become the new Message's parameter list.
			o = new Message(Arrays.asList((new BinBuffer(buff.load_byte_array())).get()));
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
		case 24:
			// The element count is the one written by len_save in set(int, Message[]); it is
			// followed by that many encoded byte arrays.
			int len = buff.len_load();
			List<Message> lm = new ArrayList<Message>();
			for (int i = 0;i < len;i++)
				lm.add(new Message(Arrays.asList((new BinBuffer(buff.load_byte_array())).get())));
			o = lm.toArray(new Message[0]);
			break;
		default:
			// An unknown tag stops decoding of the whole buffer, because get does not catch this
			// exception.
			throw new RuntimeException("Unsupported message item type.");
		}
		return o;
	}

	/**
	 * 从buff读取所有消息项, 按索引放入对象数组返回结果.
	 *
	 * @return Object[] 对象数组
	 */
	public final Object[] get() {
		ArrayList<Object> al = new ArrayList<Object>(16);
		if (buff != null)
			while (buff.good()) {
				// Ids are written as (short) casts, so only ids 0..32767 come back positive and
				// can be placed in the list.
				int id = buff.load_short();
				/* stop if no value follows the id. */
				if (!buff.good())
					break;
				/*
				 * fill the spaces with null, so (array[i] == null) is the
				 * proper test for their existence.
				 */
				int i = id - al.size();
				// The gap before the id is padded with nulls. For example, with size 2 and id 5,
				// three nulls are added, the size becomes 5, and the add(5, ...) call below
				// appends. A repeated id takes the set branch instead, so the last value read
				// wins.
				while (i-- > 0)
					al.add(null);
				if (id < al.size())
					al.set(id, load_val());
				else
					al.add(id, load_val());
			}
		// The length is the highest id read plus one, and ids that were never written stay null.
		return al.toArray(); // array of objects
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, byte v) {
		// Every typed overload writes the same record: a short id, a byte tag, then the value in
		// BinStream's own encoding for that type.
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, short v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, int v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, long v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, float v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, double v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, String v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, byte[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, short[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, int[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, long[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, float[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, double[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, String[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(v);
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, Message v) {
		// The nested message is encoded with encode using a capacity hint of 256 and is stored as
		// a byte array, which is what case 8 of load_val expects. A null v throws here.
		buff.save((short) id).save((byte) TypeTraits.type_id(v)).save(encode(v.get_params().toArray(), 256));
	}

	/**
	 * Setter方法.
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, Message[] v) {
		buff.save((short) id).save((byte) TypeTraits.type_id(v));
		// The count written here is read by len_load in case 24 of load_val, and each element
		// follows as its own encoded byte array.
		buff.len_save(v.length);
		int i = 0, len = v.length;
		while (i < len)
			buff.save(encode(v[i++].get_params().toArray(), 256));
	}

	/**
	 * Save Object对象(非基本型, 其他引用型对象).
	 *
	 * @param id
	 *            key
	 */
	public final void set(int id, Object v) {
		// A null writes no record, so get reads this id as null anyway, provided a higher id is
		// present.
		if (v == null)
			return;
		// Boxed values are unboxed into the matching primitive overload. Any other type, such as
		// Boolean or a List, throws.
		if (v instanceof String)
			set(id, (String) v);
		else if (v instanceof Integer)
			set(id, ((Integer) v).intValue());
		else if (v instanceof Message)
			set(id, (Message) v);
		else if (v instanceof String[])
			set(id, (String[]) v);
		else if (v instanceof Message[])
			set(id, (Message[]) v);
		else if (v instanceof byte[])
			set(id, (byte[]) v);
		else if (v instanceof Byte)
			set(id, ((Byte) v).byteValue());
		else if (v instanceof Short)
			set(id, ((Short) v).shortValue());
		else if (v instanceof Long)
			set(id, ((Long) v).longValue());
		else if (v instanceof Float)
			set(id, ((Float) v).floatValue());
		else if (v instanceof Double)
			set(id, ((Double) v).doubleValue());
		else if (v instanceof short[])
			set(id, (short[]) v);
		else if (v instanceof int[])
			set(id, (int[]) v);
		else if (v instanceof long[])
			set(id, (long[]) v);
		else if (v instanceof float[])
			set(id, (float[]) v);
		else if (v instanceof double[])
			set(id, (double[]) v);
		else
			throw new RuntimeException("Unsupported message item type.");
	}

	/**
	 * Writes ids 1 to 16 out of order, with 16 before 4, then decodes them. The result has 17
	 * slots, and slot 0 is null because id 0 is never written.
	 */
	public static void main(String[] args) {

		// String.valueOf(Object) prints the arrays' type and hash, not their contents.
		System.out.println(String.valueOf(new double[] { 10, 10, 10, 10, 10, 10, 10 }));
		System.out.println(String.valueOf(new int[] { 10, 10, 10, 10, 10, 10, 10 }));
		BinBuffer nb = new BinBuffer();
		nb.set(1, (byte) 1);
		nb.set(2, (short) 2);
		nb.set(3, 3);
		// The nulls inside this message are skipped when it is encoded and come back as nulls at
		// positions 2 and 3 after decoding.
		nb.set(16, new Message(Arrays.<Object>asList(0, "1", null, null, "22222")));
		nb.set(4, (long) 4);
		nb.set(5, (float) 5.5555555);
		nb.set(6, 6.6666666666666);
		nb.set(7, "777777777777");
		nb.set(8, "88888888888".getBytes());

		nb.set(9, new short[] { 9, 9, 9, 9, 9 });
		nb.set(10, new short[] { 10, 10, 10, 10, 10, 10, 10 });

		nb.set(11, new int[] { 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11 });
		nb.set(12, new long[] { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 });

		nb.set(13, new float[] { (float) 13.1313, (float) 13.1313, (float) 13.1313 });
		nb.set(14, new double[] { 14.141400337219238, 14.141400337219238, 14.141400337219238 });
		nb.set(15, new String[] { "string", "string", "string", "string", "string", "string", "string", "string", "string", "string", "string", "string", "string" });

		byte[] b = nb.to_bytes();
		// The round trip reads the same bytes back through get.
		BinBuffer nn = new BinBuffer(b);
		Object t[] = nn.get();
		for (int i = 0;i < t.length;i++)
			System.out.println(t[i]);

	}

}
