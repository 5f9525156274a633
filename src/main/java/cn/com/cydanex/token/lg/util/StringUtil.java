/*
 * Pads text to a minimum width, either with a given fill string on the left or right, or by a
 * printf-like pattern such as "%08d" that parse splits into fill character, suffix and width. It
 * also converts strings to bytes. The pattern-based format overloads call parse first and read its
 * three slots. PREFIX and POSTFIX are public non-final statics, and the first format compares its
 * mode argument against their current values.
 */
package cn.com.cydanex.token.lg.util;

import java.io.UnsupportedEncodingException;

/**
 * 数据处理工具
 */
public class StringUtil {
	/** 填充字符前缀 */
	public static String PREFIX = "+";

	/** 填充字符后缀 */
	public static String POSTFIX = "-";

	/**
	 * 填充字符串数据补位
	 * @param format 补位方式
	 * @param addData 补位数据
	 * @param addLen 补位长度
	 * @param args 补位参数
	 * @return 返回根据补位格式得到的补位字符串
	 */
	public static String format(String format, String addData, int addLen, String args) {
		int len = args.length();
		String s;
		// Text already at or over addLen comes back unchanged and is never cut.
		if (len >= addLen)
			s = args;
		else {
			StringBuffer sb = new StringBuffer(addLen);
			// For example, format("+", "0", 5, "42") gives "00042", and the "-" mode gives
			// "42000". addData is appended addLen minus length times, so a two-character fill adds
			// twice as many characters.
			if (PREFIX.equals(format)) {
				for (int i = 0; i < addLen - len; i++)
					sb.append(addData);
				sb.append(args);
				s = sb.toString();
			} else if (POSTFIX.equals(format)) {
				for (int i = 0; i < addLen - len; i++)
					args += addData;
				s = args;
			} else {
				// Any other mode returns args without padding.
				s = args;
			}
		}
		return s;
	}
	
	/**
	 * 格式化  
	 * @param format
	 * @param args
	 * @return
	 */
	public static String format(String format, Object args) {
		// For "%08d", parse gives fill "0", suffix "" and width "8". The text "123456" then
		// becomes "00123456": two fill characters, the text, then the suffix.
		String[] parts = parse(format);
		int forint = Integer.parseInt(parts[2]);
		int len = args.toString().length();
		String s;
		if (len >= forint)
			s = args.toString();
		else {
			StringBuffer sb = new StringBuffer(forint);
			for (int i = 0; i < forint - len; i++)
				sb.append(parts[0]);
			sb.append(args);
			// The suffix is added only on this padded path, so input already at full width comes
			// back without it.
			sb.append(parts[1]);
			s = sb.toString();
		}
		return s;
	}
	
	/**
	 * 格式化(Number)
	 * @param format
	 * @param args
	 * @return
	 */
	public static String format(String format, int args) {
		// Same padding as the Object overload, applied to the decimal form of the int, so a minus
		// sign counts toward the width: format("%5d", -42) gives "  -42".
		String[] parts = parse(format);
		int forint = Integer.parseInt(parts[2]);
		int len = String.valueOf(args).length();
		String s;
		if (parts == null || len >= forint)
			s = String.valueOf(args);
		else {
			StringBuffer sb = new StringBuffer(forint);
			for (int i = 0; i < forint - len; i++)
				sb.append(parts[0]);
			sb.append(args);
			sb.append(parts[1]);
			s = sb.toString();
		}
		return s;
	}
	
	/**
	 * 去除不需要的数据(数据分割)
	 * @param format
	 * @return
	 */
	public static String[] parse(String format) {
		// Result slots are [fill, suffix, width].
		String[] ss = new String[3];
		int index = 0;
		// An empty pattern gives null.
		if (format.length() <= index) {
			ss = null;
		} else {
			index = format.indexOf("%");
			if (index != -1) {
				// A '%' anywhere other than the start throws IllegalArgumentException. A pattern
				// with no '%' comes back whole as a one-element array.
				if (index == 0) {
					// If the pattern has no 'd', all three slots stay null.
					index = format.indexOf("d");
					if (index == -1) {

					} else {
						// The fill is '0' when a zero follows '%' and a space otherwise. The width
						// is the text up to the first 'd', so "%5dX" gives fill " ", width "5" and
						// suffix "X".
						if(format.charAt(1)!='0'){
							ss[0] = " ";
							ss[2] = format.substring(1, index);
						}else{
							ss[0] = "0";
							ss[2] = format.substring(2, index);
						}
						ss[1] = format.substring(index + 1);
						// An empty width, as in "%d", becomes "0", so no padding is added.
						if(ss[2].length()==0) ss[2] = "0";
					}
				} else
					throw new IllegalArgumentException(" Conversion = '%'");
			} else {
				ss = new String[] { format };
			}
		}
		return ss;
	}
	
	/**
	 * 获得数据byte(ASCII)
	 * @param str
	 * @return
	 */
	public static byte[] toByteASCII(String str) {
		return str == null ? null : toByte(str, "ASCII");
	}
	
	/**
	 * 获得数据byte
	 * @param str
	 * @return
	 */
	public static byte[] toByte(String str, String encoding) {
		// Returns null for null input. It also returns null, after printing the stack trace, for
		// an encoding name the platform does not support.
		byte[] bs = null;
		if (str != null)
			try {
				bs = str.getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		return bs;
	}
 
	/**
	 * 程序入口
	 * @param args
	 */
	public static void main(String[] args) {
		// Times ten rounds of 10000 pattern formats and prints each round's elapsed milliseconds.
		for(int j=0;j<10;j++){
			long l=System.currentTimeMillis();
			for(int i=0;i<10000;i++)
					StringUtil.format("%08d","123456");
			  System.out.println(System.currentTimeMillis()-l);
		}
		  
	}

}
