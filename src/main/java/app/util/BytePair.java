/*
 * Holds two byte arrays by reference; neither is copied.
 */
package app.util;

public class BytePair {
    public final byte[] first;
    public final byte[] second;

    public BytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }
}
