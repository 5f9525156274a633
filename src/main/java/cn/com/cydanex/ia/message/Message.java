/*
 * Holds a message's parameters in a list indexed by numeric id, alongside the inherited header
 * fields. The setters pad the list with nulls up to the id, so an unset or removed id reads as
 * null. The static convert methods turn Maps into Messages and Lists of Maps into Message arrays
 * recursively, and turn them back into TreeMaps and Lists.
 */
package cn.com.cydanex.ia.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Message extends MessageHeader {
	/**
	 * Slot i holds the value for id i. The list is shared by reference with the one given to the
	 * constructor or set_params, and get_params returns it.
	 */
	private List<Object> params = null;

	public Message() {
		params = new ArrayList<Object>(16);

	}

	public Message(List<Object> o) {
		params = o;
	}

	public List<Object> get_params() {
		return params;
	}

	public void set_params(List<Object> o) {
		params = o;
	}

	/**
	 * Pads with nulls until there are at least size slots, so set(id) stays in range. For example,
	 * setData(5, x) on an empty list makes six slots with x at index 5. A negative id pads
	 * nothing, and set then throws.
	 */
	private void grow(int size) {
		if(params == null) params = new ArrayList<Object>(16);

		for (int i = size - this.params.size(); i > 0; --i)
			this.params.add(null);
	}

	/**
	 * Each overload stores its value at the id unchanged; they differ only in the type they
	 * accept.
	 */
	public Message setData(int id, byte value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, short value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, int value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, long value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, float value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, double value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, String value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, byte[] value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, short[] value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, int[] value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, long[] value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, float[] value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, double[] value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, String[] value) {
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}

	public Message setData(int id, Message subMsg) {
		grow(id + 1);
		this.params.set(id, subMsg);
		return this;
	}

	public Message setData(int id, Message[] subMsg) {
		grow(id + 1);
		this.params.set(id, subMsg);
		return this;
	}

	public Message setData(int id, Object value)
	{
		grow(id + 1);
		this.params.set(id, value);
		return this;
	}
	/**
	 * Ids past the end read as null, while a negative id makes get throw.
	 */
	public Object getData(int id) {
		return id < params.size() ? params.get(id) : null;
	}
	/**
	 * Clears the slot rather than removing it, so later ids keep their positions.
	 */
	public void removeData(int id){
		if(id < params.size()) params.set(id, null);
	}
	/**
	 * name must parse as a decimal int, or Integer.valueOf throws NumberFormatException.
	 */
	public Message setData(String name, Object value) {
		return setData(Integer.valueOf(name).intValue(), value);
	}

	public Object getData(String name) {
		return getData(Integer.valueOf(name).intValue());
	}

	public void removeData(String name) {
		removeData(Integer.valueOf(name).intValue());
	}
	/**
	 * Each key's toString must be a decimal id, and null values are skipped. For example, {"2":
	 * "x", "5": {"0": 1}} sets slot 2 to "x" and slot 5 to a sub-Message.
	 */
	public static Message convert(Map m){

		Message ret = new Message();
		for(Iterator it = m.entrySet().iterator(); it.hasNext(); ){
			Map.Entry me = (Map.Entry)it.next();
			if(me.getValue() == null) continue;
			if(me.getValue() instanceof Map){
				ret.setData(Integer.valueOf(me.getKey().toString()).intValue(), convert((Map)me.getValue()));
			}else if(me.getValue() instanceof List){
				ret.setData(Integer.valueOf(me.getKey().toString()).intValue(), convert((List<Map>)me.getValue()));
			}else{
				ret.setData(Integer.valueOf(me.getKey().toString()).intValue(), me.getValue());
			}
		}
		return ret;
	}

	/**
	 * Null slots are skipped. Each key is id2desc[i] while i is inside that array, otherwise the
	 * Integer i, and nested values are converted with the same id2desc.
	 */
	public static Map convert(Message m, String[] id2desc){
		Map ret = new TreeMap();
		int len = m.params.size();
		for(int i = 0; i < len; ++i){
			Object t = m.getData(i);
			if(t == null) continue;
			Object o;
			if(id2desc != null && i < id2desc.length)
				o = id2desc[i];
			else
				o = i;
			if(t instanceof Message) {
				ret.put(o, convert((Message)t,id2desc));
			}else if(t instanceof Message[]){
				ret.put(o, convert((Message[])t,id2desc));
			}else{
				ret.put(o, t);
			}
		}
		return ret;
	}
	public static Message[] convert(List<Map> m){
		List<Message> ret = new ArrayList<Message>(m.size());
		for(Iterator<Map> it = m.iterator(); it.hasNext(); ) ret.add(convert(it.next()));
		return ret.toArray(new Message[0]);
	}
	public static List<Map> convert(Message[] m, String[] id2desc){
		List<Map> ret = new ArrayList<Map>();
		int len = m.length;
		for(int i = 0; i < len; ++i){
			ret.add(convert(m[i],id2desc));
		}
		return ret;
	}
}
