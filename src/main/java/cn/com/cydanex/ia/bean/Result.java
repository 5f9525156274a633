/*
 * Wraps a Response for callers and reports its return code and its non-null parameters by index. A
 * null Response gives return code -1, no names and null attributes.
 */
package cn.com.cydanex.ia.bean;

import cn.com.cydanex.ia.message.Response;

import java.util.Iterator;

public class Result {
	private int retCode = -1;
	private Response response;
	public Result(Response response){
		if(response != null){
			this.response = response;
			this.retCode = response.getReturnCode();
		}
	}
	public int getRetCode() {
		return retCode;
	}
	public Iterator<Integer> getAttributeNames(){
		return response == null ? java.util.Collections.<Integer>emptyIterator() : response.getParameterNames(false);
	}
	public Object getAttribute(Integer name){
		return response == null ? null : response.getData(name);
	}
}
