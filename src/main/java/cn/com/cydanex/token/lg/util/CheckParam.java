/*
 * Static argument checks that throw LgTokenException with a message naming the parameter when a
 * value is out of range, not in an allowed set, the wrong length or not numeric. The checks are
 * independent and share no state.
 */
package cn.com.cydanex.token.lg.util;

import cn.com.cydanex.token.lg.LgTokenException;

/**
 * 用于工具参数检查提供方法
 * 
 */
public class CheckParam {
	
	/**
	 * Both bounds are inclusive: with min 1 and max 3, the values 1, 2 and 3 pass, and 0 or 4
	 * throw.
	 */
	public static void checkIntRange(String name, int value, int min, int max) {
		if (value < min || value > max)
			throw new LgTokenException(name + "'value is invalid! Must be between " + min + " and " + max);
	}

	public static void checkIntWhich(String name, int value, int[] which) {
		boolean f = false;
		// Scans the whole array even after a match, and an empty array rejects every value.
		for (int i = 0; i < which.length; i++) {
			if (which[i] == value)
				f = true;
		}
		if (!f)
			throw new LgTokenException(name + "'value is invalid! Must be in a " + java.util.Arrays.toString(which));
	}

	public static void checkStringLength(String name, String value, int minLen, int maxLen) {
		// A null string counts as invalid instead of causing a NullPointerException. When minLen
		// equals maxLen, the message asks for that exact length.
		if (value == null || value.length() > maxLen || value.length() < minLen) {
			if(minLen==maxLen)
				throw new LgTokenException(name + "'length is invalid! Must be " + minLen);
			else
				throw new LgTokenException(name + "'length is invalid! Must be between " + minLen + " and " + maxLen);
		}
	}
	public static int parseInt(String name,String value) {
		int iret = 0;
		try {
			// Integer.parseInt also throws NumberFormatException for null or for text with spaces
			// around it, so those inputs end in the same LgTokenException.
			iret = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new LgTokenException(name+" must be a int value");
		}
		return iret;
	}
	
	public static void checkByteLength(String name, byte[] value, int minLen, int maxLen) {
		if (value == null || value.length > maxLen || value.length < minLen) {
			if(minLen==maxLen)
				throw new LgTokenException(name + "'length is invalid! Must be " + minLen);
			else
				throw new LgTokenException(name + "'length is invalid! Must be between " + minLen + " and " + maxLen);
		}
	}

	/**
	 * Exact-length variant: it returns true on success and otherwise throws, so the result is
	 * never false.
	 */
	public static boolean checkByteLength(String name, byte[] value, int len) {
		if (value == null ||value.length != len) {
			throw new LgTokenException(name + "'length is invalid! Must be " + len);
		}
		return true;
	}

	public static String getString(String value) {
		// Null and "" both give null. Other text is trimmed, so a string of spaces returns ""
		// rather than null.
		return (value == null || "".equals(value)) ? null : value.trim();
	}

}
