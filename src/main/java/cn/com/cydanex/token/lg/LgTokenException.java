/*
 * Unchecked token error: as a RuntimeException it needs no throws clause, and it can carry a
 * message, a wrapped cause, or both.
 */
package cn.com.cydanex.token.lg;

/**
 * Token异常
 * 
 */
public class LgTokenException extends RuntimeException {

	public LgTokenException(String msg) {
		super(msg);
	}

	public LgTokenException(Throwable cause) {
		super(cause);
	}

	public LgTokenException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 3815992019936080265L;

}
