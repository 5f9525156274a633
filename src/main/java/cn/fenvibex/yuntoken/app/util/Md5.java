/*
 * Computes the MD5 of a string and renders it as lowercase hex without a prefix, giving a
 * 32-character result.
 */
package cn.fenvibex.yuntoken.app.util;

import java.security.MessageDigest;

public class Md5 {

    /**
     * 计算字符串的MD5,返回小写Hex字符串,出错时返回空串
     */
    public static String makeMD5(String str) {
        String md5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            // The string is encoded with the platform default charset before hashing.
            md.update(str.getBytes());
            byte digest[] = md.digest();
            md5 = getHexString(digest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    public static String getHexString(byte[] data) {
        StringBuffer hex = new StringBuffer("");
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                // Masking with 0xFF maps negative bytes to 0..255, and the added leading zero
                // keeps two digits per byte, so 0x0A becomes "0a".
                String digit = Integer.toString(data[i] & 0xFF, 16);
                if (digit.length() < 2) {
                    hex.append('0');
                }
                hex.append(digit);
            }
        }
        return hex.toString();
    }


    /**
     * Runs makeMD5 once on a fixed string and discards the result.
     */
    public static void main(String[] args) {
        new Md5();
        makeMD5("zh");
    }
}
