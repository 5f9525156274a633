/*
 * Maps fields onto a flat byte array laid out like a C struct. Each subclass supplies the array
 * through getSdata and a table of rows {offset, length, type} through getSdataDefine. cpadding
 * fills in the offsets and returns the total size, and the typed getters and setters read or write
 * one row's bytes by its index. cpadding must run on a table before the accessors rely on its
 * offsets.
 */
package cn.com.cydanex.token.lg.impl;

abstract class PdataWrapper {
	/**
	 * pdata中存放的时候以时的类型的数组定义<p/>
	 * 使用4的原因是避免int或long(ANSI C规格为int和long都占4 Byte,而Java严格规定了两者的字节序 
	 * 客户端要尽量避免使用Java特有的类型)的跨平台性<p/>
	 * 每一个子类应当有两个数组:一个用作以name作为索引的数组,一个用作以index作为索引的数组<p/>
	 * 数据结构:以定义C结构体为准<p/>
	 * 字段定义为:[0]:index<p/>
	 *         [1]:长度<p/>
	 *		   [2]:字段类型,用以对齐用<p/>
	 */	
	protected static final int C = 1;
	protected static final int N = 2;
	protected static final int T_INT = 4;
	protected static final int T_TIME_T = 4;
	protected static final int T_LONG = T_TIME_T;
	
	/**
	 * Lays out fields in order: a type-N field that follows a type-C field moves to the next
	 * multiple of 4, and the total is rounded up to a multiple of 4. E.g. rows of length 1 (C), 4
	 * (N) and 3 (C) get offsets 0, 4 and 8 and a total of 12.
	 */
	protected static int cpadding(int[][] fieldDefines) {
		int len = 0; // 字节计数		
		int preType = 0; //Previous Type		

		for (int i = 0; i < fieldDefines.length; i++) {
			// Padding the part 
			if (fieldDefines[i][2] == N && preType == C && (len % 4) != 0) {
				len += 4 - (len % 4);
			}

			preType = fieldDefines[i][2];
			fieldDefines[i][0] = len;
			len += fieldDefines[i][1];
		}

		// Padding the tail
		int r = len % 4;
		if (r != 0)
			len += 4 - r;
		return len;
	}		
	
	abstract byte[] getSdata();
	
	abstract int[][] getSdataDefine();
	
	//getter.............................................
	/**
	 * get the value by row.
	 */
	protected String getString(int index) {
		int[] fieldDefine = getSdataDefine()[index];
		byte[] sdata = getSdata();
		int len = 0;
		// Stops at the field length or at the first zero byte, so a field with no zero byte yields
		// all its bytes; the default charset decodes them.
		for (; len < fieldDefine[1] && sdata[fieldDefine[0]+len] != 0; len++);
		return new String(sdata, fieldDefine[0], len);
	}
	
	protected byte getByte(int index) {
		int[] fieldDefine = getSdataDefine()[index];
		byte[] sdata = getSdata();		
		return sdata[fieldDefine[0]];
	}
	
	protected int getInt(int index) {
		int[] fieldDefine = getSdataDefine()[index];
		byte[] sdata = getSdata();
		return BUtil.bytes2int(sdata, fieldDefine[0]);
	}
	
	protected byte[] getBytes(int index) {
		int[] fieldDefine = getSdataDefine()[index];
		byte[] sdata = getSdata();
		// Returns a copy, so changes to it do not touch sdata.
		return java.util.Arrays.copyOfRange(sdata, fieldDefine[0], fieldDefine[0] + fieldDefine[1]);
	}
	
	protected long getTime(int index) {
		int[] fieldDefine = getSdataDefine()[index];
		byte[] sdata = getSdata();
		return BUtil.u4bytes2long(sdata, fieldDefine[0]);
	}
	
	protected int getTimebyInt(int index) {
		int[] fieldDefine = getSdataDefine()[index];
		byte[] sdata = getSdata();
		return BUtil.bytes2int(sdata, fieldDefine[0]);
	}
	
	//setter.............................................
	/**
	 * set the value by row.
	 */
	protected void setString(int index, String value) {
		int[] fieldDefine = getSdataDefine()[index];
		byte[] sdata = getSdata();
		// The value is cut to length-1 bytes and the rest zero-filled, e.g. length 8 and
		// "abcdefghij" store "abcdefg" plus a zero; a cut may fall inside a multi-byte character.
		byte[] b = value.getBytes();
		int blen = b.length;
		if (blen > fieldDefine[1] -1) {
			blen = fieldDefine[1] -1;
		}
		System.arraycopy(b, 0, sdata, fieldDefine[0], blen);
		if (blen < fieldDefine[1] -1) {
			java.util.Arrays.fill(sdata, fieldDefine[0] + blen, fieldDefine[0] + fieldDefine[1], (byte)0);
		}
		//For sure, the terminator is exits
		sdata[fieldDefine[0] + fieldDefine[1] - 1] = 0; 
	}
	
	protected void setInt(int index, int value) {
		int[] fieldDefine = getSdataDefine()[index];
		byte[] sdata = getSdata();
		// Int fields must be exactly 4 bytes wide.
		if (fieldDefine[1] != T_INT)
			throw new IllegalArgumentException("Incorrect bytes length for int.");
		BUtil.int2bytes(value, sdata, fieldDefine[0]);
	}
	
	protected void setByte(int index, byte value) {
		int[] fieldDefine = getSdataDefine()[index];
		byte[] sdata = getSdata();	
		sdata[fieldDefine[0]] = value;
	}
	
	protected void setBytes(int index, byte[] value) {
		int[] fieldDefine = getSdataDefine()[index];
		byte[] sdata = getSdata();
		// Copies at most the field length; bytes past a shorter value keep their old contents.
		int len = value.length;
		if (len > fieldDefine[1])
			len = fieldDefine[1];
		System.arraycopy(value, 0, sdata, fieldDefine[0], len);
	}
	
	protected void setTime(int index, long value) {
		// The converted bytes go through setBytes, so they are cut to the field length.
		setBytes(index, BUtil.long2u4bytes(value));
	}
	
	protected void setTimeHigh(int index, long value) {
		setBytes(index, BUtil.long2u4bytesHigh(value));
	}

}
