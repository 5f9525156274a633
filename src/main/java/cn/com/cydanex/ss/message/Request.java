/*
 * Read-only view over a received Message, exposing its header codes and its parameters by integer
 * id. Parameter names come from a ListIndexIterator over the message's own list.
 */
package cn.com.cydanex.ss.message;

import java.util.Iterator;

public class Request {

	private Message message;

	public Request(Message message) {
		this.message = message;
	}

	/**
	 * Starts with an empty Message whose header ints are all zero.
	 */
	public Request() {
		this.message = new Message();
	}

	public int getServiceCode() {
		return message.getServiceCode();
	}

	public int getTransactionCode() {
		return message.getTransactionCode();
	}

	public int getContentType() {
		return message.getContentType();
	}

	public int getContentLength() {

		return message.getContentLength();
	}

	public Object getParameter(int name) {
		return this.message.getData(name);
	}

	public int getSequence() {

		return message.getSequence();
	}

	public Iterator<Integer> getParameterNames(boolean conNull) {
		return new ListIndexIterator(message.get_params(), conNull);
	}

}
