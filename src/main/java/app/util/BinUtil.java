/*
 * Conversions between ints, byte arrays and binary or hex text. Parsing goes through
 * Integer.parseInt, and formatting pads Integer's unsigned hex or binary digits with zeros.
 */
package app.util;

import java.util.Locale;

public class BinUtil {
    public static final String TAG = AppLog.formatTag("BinUtil");

    /**
     * Throws NumberFormatException for text that is not binary or that exceeds int range; for
     * example, 32 ones overflow, while "-1" gives -1.
     */
    public static int parseBinaryString(String binaryString) {
        return Integer.parseInt(binaryString, 2);
    }

    /**
     * Text such as "80000000" exceeds Integer.MAX_VALUE and throws NumberFormatException instead
     * of wrapping to a negative value.
     */
    public static int parseHexInt(String hexString) {
        return Integer.parseInt(hexString, 16);
    }

    /**
     * width is a minimum, and longer output is not cut. For example, (255, 4) gives "00ff".
     * Negative values give all eight two's-complement digits.
     */
    public static String toPaddedHex(int value, int width) {
        String hexStr = Integer.toHexString(value);
        // Hex digits never contain spaces, so only the padding added by the format turns into
        // zeros.
        return String.format("%" + width + "s", hexStr).replace(' ', '0');
    }

    /**
     * width is given as text. For example, (5, "8") gives "00000101".
     */
    public static String toPaddedBinary(int value, String width) {
        String binStr = Integer.toBinaryString(value);
        // A width that is not a number makes the format string invalid, and String.format throws.
        return String.format("%" + width + "s", binStr).replace(' ', '0');
    }

    public static String bytesToHex(byte[] bytes) {

        if (bytes == null) {
            AppLog.logWarn(TAG, "Since byte is null,it cannot change to String.");
            return null;
        }

        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The mask stops sign extension: (byte) 0xFF is -1 as a byte but becomes 255. For
            // example, {0x0A, (byte) 0xFF} gives "0AFF".
            int intValue = bytes[i] & 0xFF;

            if (intValue < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(intValue).toUpperCase(Locale.ENGLISH));
        }
        return sb.toString();
    }

    /**
     * Reads two characters per byte, so an odd final character is ignored; for example, "0AF"
     * gives {0x0A}, and "FF" gives the byte -1.
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
