/*
 * Wraps the Message being built as a reply. Callers set the return code, content type, sequence
 * and parameters by id, and getMessage exposes the underlying Message.
 */
package cn.com.cydanex.ss.message;

import java.util.Iterator;

public class Response {

	private Message message;

	public Response() {
		this.message = new Message();
	}

	public Response(Message message) {
		this.message = message;
	}

	public int getReturnCode() {

		return message.getReturnCode();
	}

	public void setContentType(int type) {
		message.setContentType(type);
	}

	public int getContentType() {
		return message.getContentType();
	}

	public void setReturnCode(int code) {
		message.setReturnCode(code);
	}

	public Object getData(int name) {
		return message.getData(name);
	}
	
	/**
	 * Clears the slot rather than shifting later ids.
	 */
	public void removeData(int name){
		message.removeData(name);
	}

	public Message getMessage() {
		return message;
	}

	public int getSequence() {
		return message.getSequence();
	}

	public void setSequence(int Sequence) {
		message.setSequence(Sequence);
	}

	public void setData(int name, Object value) {
		this.message.setData(name, value);
	}

	/**
	 * The iterator reads the live list, so setData calls made during iteration change what it
	 * sees.
	 */
	public Iterator<Integer> getParameterNames(boolean conNull) {
		return new ListIndexIterator(message.get_params(), conNull);
	}
	
}
