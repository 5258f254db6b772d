package app.util;

/**
 * Holds two byte arrays exactly as passed in; the arrays are not copied.
 */
public class BytePair {
    public final byte[] first;
    public final byte[] second;

    public BytePair(byte[] data1, byte[] data2) {
        first = data1;
        second = data2;
    }
}
