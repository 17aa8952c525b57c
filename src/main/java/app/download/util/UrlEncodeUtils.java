/*
 * Percent-encodes a string one code point at a time. Characters in safeChar are kept as they are,
 * and every other character becomes its UTF-8 bytes written as %XX in uppercase hex. Null or blank
 * input is returned unchanged, without encoding.
 */
package app.download.util;

import java.io.UnsupportedEncodingException;

public class UrlEncodeUtils {
    public static String encode(String url) {
        if (url == null || "".equals(url.trim())) {
            return url;
        }
        //是包含：英文（a-zA-Z）、数字（0-9）、引号（ ’ ）、路径（ ~ ）、星号（ * ）、感叹号（ ！ ）、左右小括号（( ) ）、中划线（ - ）、点（ . ）、下划线（ _）的不进行编码。;
        String safeChar = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()";
        StringBuilder sb = new StringBuilder(url.length() * 3);
        try {
            for (int i = 0, strLength = url.length(); i < strLength; i++) {
                // offsetByCodePoints takes a whole surrogate pair as one character, and i is
                // advanced past its second half, so the pair is encoded as a single four-byte
                // UTF-8 sequence.
                String oldChar = url.substring(i, url.offsetByCodePoints(i, 1));
                i += oldChar.length() - 1;
                if (safeChar.indexOf(oldChar) == -1) {
                    //其他字符按照utf-8的十六进制大写
                    oldChar = bytesToPercentHex(oldChar.getBytes("utf-8"));
                }
                sb.append(oldChar);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return url;
        }
        return sb.toString();
    }

    /**
     * 每个字节转为“%”加两位大写十六进制
     */
    private static String bytesToPercentHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255; values under 16 get a leading
            // zero, so 0x0A prints as %0A.
            int b = bytes[i] & 0xFF;
            sb.append("%");
            if (b < 16) {
                sb.append("0");
            }
            sb.append(Long.toString(b, 16).toUpperCase());
        }
        return sb.toString();
    }


}
