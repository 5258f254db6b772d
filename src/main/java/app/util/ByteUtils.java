/*
 * Byte-array helpers: one joins a list of arrays in order, the other drops leading zero bytes.
 */
package app.util;

import java.nio.ByteBuffer;
import java.util.List;

public class ByteUtils {
    /**
     * Summing the lengths first sizes the buffer exactly, so array() returns the joined bytes with
     * no spare space. An empty list gives an empty array.
     */
    public static byte[] concatByteArrays(List<byte[]> arrays) {
        int size = 0;
        for (byte[] array : arrays) {
            size += array.length;
        }
        ByteBuffer buff = ByteBuffer.allocate(size);
        for (byte[] array : arrays) {
            buff.put(array);
        }
        return buff.array();
    }

    /**
     * For example, {0, 0, 5, 0} gives {5, 0}, and all zeros give an empty array. When the first
     * byte is not zero, pos stays -1 and the whole array is copied.
     */
    public static byte[] stripLeadingZeros(byte[] src) {

        AppLog.logInfo("ByteUtils", "src.length=>" + src.length);

        int pos = -1;
        for (int i = 0; i < src.length; i++) {
            if (src[i] == 0) {
                pos = i;
            } else {
                break;
            }
        }

        int startPos = pos + 1;
        byte[] result = new byte[src.length - startPos];
        System.arraycopy(src, startPos, result, 0, result.length);

        AppLog.logInfo("ByteUtils", "result.length=>" + result.length);
        return result;
    }
}
