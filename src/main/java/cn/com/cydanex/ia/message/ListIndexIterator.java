/*
 * Walks the index positions of a parameter list and skips null slots unless conNull is set. For
 * example, [a, null, b] yields 0, 2, or 0, 1, 2 with conNull.
 */
package cn.com.cydanex.ia.message;

import java.util.Iterator;
import java.util.List;

public class ListIndexIterator implements Iterator<Integer> {
	List<Object> message = null;
	int pos = 0;
	boolean conNull;
	ListIndexIterator(List<Object> message, boolean conNull) {
		this.conNull = conNull;
		this.message = message;
	}
	public boolean hasNext() {
		while(pos < message.size() && !conNull && message.get(pos) == null) pos++;
		return pos < message.size();
	}
	/**
	 * Callers must check hasNext first, because next does not test the end and returns pos even
	 * past the list.
	 */
	public Integer next() {
		while(pos < message.size() && !conNull && message.get(pos) == null) pos++;
		return pos++;
	}
	public void remove() {

	}
}
