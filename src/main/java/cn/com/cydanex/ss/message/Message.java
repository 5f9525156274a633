/*
 * Holds a message's parameters in a list indexed by integer id and inherits the binary header
 * fields from MessageHeader. Setting an id pads the list with nulls as needed, and every typed
 * setData overload stores its value or array at that id and returns this for chaining. The static
 * convert methods turn nested Maps and Lists into Messages and Message arrays and back again,
 * recursing into sub-messages, with an optional table that names the ids.
 */
package cn.com.cydanex.ss.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("rawtypes")
public final class Message extends MessageHeader {

	/**
	 * A null slot means the id is unset. The List constructor and set_params keep the caller's
	 * list itself rather than a copy.
	 */
	private List<Object> params = null;

	public Message() {
		super();
		params = new ArrayList<Object>(16);
	}

	public Message(List<Object> o) {
		super();
		this.params = o;
	}

	public List<Object> get_params() {
		return params;
	}

	public void set_params(List<Object> o) {
		this.params = o;
	}

	/**
	 * Appends nulls until the list holds at least size entries, creating a list first if there is
	 * none. For example, size 5 on a 2-entry list appends 3 nulls so that set(4, …) works, and a
	 * smaller size adds nothing. A negative id leaves nothing to pad, so the following set throws
	 * IndexOutOfBoundsException.
	 */
	@SuppressWarnings({ "unchecked" })
	private void grow(int size) {
		if (params == null) {
			params = new ArrayList(16);
		}
		for (int i = size - params.size(); i > 0; --i) {
			params.add(null);
		}
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, byte value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, short value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, int value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, long value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, float value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, double value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, String value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, byte[] value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, short[] value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, int[] value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, long[] value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, float[] value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, double[] value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, String[] value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, Message subMsg) {
		grow(id + 1);
		params.set(id, subMsg);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, Message[] subMsg) {
		grow(id + 1);
		params.set(id, subMsg);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message setData(int id, Object value) {
		grow(id + 1);
		params.set(id, value);
		return this;
	}

	/**
	 * An id at or past the end reads as null, the same as an unset slot.
	 */
	public Object getData(int id) {
		return id < params.size() ? params.get(id) : null;
	}

	/**
	 * Clears the slot rather than removing it, so later ids keep their positions. Out-of-range ids
	 * are ignored.
	 */
	public void removeData(int id) {
		if (id < params.size()) {
			params.set(id, null);
		}
	}

	/**
	 * The name must be a decimal integer string, or Integer.valueOf throws NumberFormatException.
	 * Unboxing then selects the int-id overload.
	 */
	@SuppressWarnings("unchecked")
	public Message setData(String name, Object value) {
		return setData(Integer.valueOf(name), value);
	}

	public Object getData(String name) {
		return getData(Integer.valueOf(name));
	}

	public void removeData(String name) {
		removeData(Integer.valueOf(name));
	}

	/**
	 * Each key's string form is parsed as the id, and null values are skipped. A nested Map
	 * becomes a sub-message, a nested List (whose elements must be Maps) becomes a Message array,
	 * and any other value is stored as it is. For example, {"2":"x","5":{"0":1}} gives "x" at id 2
	 * and a sub-message at id 5.
	 */
	@SuppressWarnings("unchecked")
	static public Message convert(Map m) {
		Message ret = new Message();
		Iterator it = m.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
			if (me.getValue() != null) {
				if (me.getValue() instanceof Map) {
					ret.setData(Integer.valueOf(me.getKey().toString())
							.intValue(), Message.convert((Map) me.getValue()));
				} else if (me.getValue() instanceof List) {
					ret.setData(Integer.valueOf(me.getKey().toString())
							.intValue(), Message.convert((List) me.getValue()));
				} else {
					ret.setData(Integer.valueOf(me.getKey().toString())
							.intValue(), me.getValue());
				}
			}
		}

		return ret;
	}

	/**
	 * Builds a TreeMap keyed by id2desc[i] where the table covers i, and by the Integer i
	 * otherwise. The same table is passed to nested messages. If the table is shorter than the
	 * highest set id, String and Integer keys meet in one TreeMap, and its comparison throws
	 * ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	static public Map convert(Message m, String[] id2desc) {

		Map ret = new TreeMap();
		int len = m.params.size();
		for (int i = 0; i < len; i++) {
			Object t = m.getData(i);
			if (t != null) {
				Object o = null;
				if (id2desc != null && i < id2desc.length) {
					o = id2desc[i];
				} else {
					o = i;
				}
				if (t instanceof Message) {
					ret.put(o, Message.convert((Message) t, id2desc));
				} else if (t instanceof Message[]) {
					ret.put(o, Message.convert((Message[]) t, id2desc));
				} else {
					ret.put(o, t);
				}
			}
		}
		return ret;
	}

	/**
	 * Converts each Map in list order; an empty list gives an empty array.
	 */
	@SuppressWarnings("unchecked")
	static public Message[] convert(List<Map> m) {
		List<Message> ret = new ArrayList<Message>(m.size());
		Iterator<Map> it = m.iterator();
		while (it.hasNext()) {
			ret.add(Message.convert(it.next()));
		}
		return ret.toArray(new Message[0]);
	}

	@SuppressWarnings("unchecked")
	static public List<Map> convert(Message[] m, String[] id2desc) {
		List<Map> ret = new ArrayList<Map>();
		int len = m.length;
		for (int i = 0; i < len; ++i) {
			ret.add(Message.convert(m[i], id2desc));
		}
		return ret;
	}

}
