/*
 * Walks the indices of a message's parameter list, skipping null slots unless conNull is set.
 * Request and Response hand it out as the parameter names.
 */
package cn.com.cydanex.ss.message;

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

	@Override
	public boolean hasNext() {
		// With conNull false, this moves past null slots, so hasNext is true only while a non-null
		// entry remains.
		while (pos < message.size() && !conNull && message.get(pos) == null) {
			pos++;
		}
		return pos < message.size();
	}

	@Override
	public Integer next() {
		// skip empty slots unless null entries are requested
		while (pos < message.size() && !conNull) {
			if (message.get(pos) == null) {
				pos++;
			} else {
				break;
			}
		}
		return pos++;
	}

	@Override
	public void remove() {
	}

}
