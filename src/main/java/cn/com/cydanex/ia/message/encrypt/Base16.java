/*
 * Converts between byte arrays and uppercase hex strings, two characters per byte. encode looks
 * each byte up in a prebuilt table.
 */
package cn.com.cydanex.ia.message.encrypt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Base16 {

	/**
	 * Holds 256 entries; index n is n as two uppercase hex digits.
	 */
	static List g_map = new ArrayList(256);

	static {
		// build hex string map
		for (int i = 0; i < 256; i++) {
			g_map.add(String.format("%02X", i));
		}
	}

	public static final String encode(byte buff[]) {
		StringBuffer sb = new StringBuffer(buff.length * 2);
		int len = buff.length;
		for (int i = 0; i < len; i++) {
			sb.append(g_map.get(buff[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Expects an even-length string; an odd length makes the last substring throw.
	 */
	public static final byte[] decode(String buff) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int len = buff.length();
		for (int i = 0; i < len; i += 2) {
			bo.write(Integer.parseInt(buff.substring(i, i + 2), 16));
		}
		return bo.toByteArray();
	}

	public static void main(String[] args) {
		String fff = "1234567890123456ABCDEF7F8081";
		byte[] b = Base16.decode(fff);
		String s = Base16.encode(b);
		System.out.println(s);

	}

}
