/*
 * Static helpers that copy a byte range or join two arrays, always into new arrays.
 */
package bytes;

import java.util.Arrays;

public class ByteArrayUtils {
    /**
     * 截取[start, end)，end 超出长度时截到末尾
     */
    public static byte[] slice(byte[] data, int start, int end) {
        // Only end is clamped, so slice(1, 10) on four bytes returns bytes 1 to 3, while a start
        // past the length still throws.
        return Arrays.copyOfRange(data, start, Math.min(end, data.length));
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // copyOf zero-pads to the joint length, and arraycopy then overwrites the tail from index
        // a.length.
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
