/*
 * Wraps a Response so callers can read its return code and its parameters by integer index. A null
 * response gives no attribute names and null for every attribute.
 */
package cn.com.cydanex.ss.bean;

import cn.com.cydanex.ss.message.Response;

import java.util.Iterator;

public class Result {

    /**
     * Stays -1 when no response was given.
     */
    private int retCode = -1;

    private Response response;

    public Result(Response response) {
        if (response != null) {
            this.response = response;
            this.retCode = this.response.getReturnCode();
        }
    }

    public int getRetCode() {
        return retCode;
    }

    public Iterator<Integer> getAttributeNames() {
        return response == null ? java.util.Collections.<Integer>emptyIterator() : response.getParameterNames(false);
    }

    public Object getAttribute(Integer name) {
        return this.response == null ? null : this.response.getData(name);
    }
}
