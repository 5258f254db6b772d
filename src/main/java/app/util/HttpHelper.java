/*
 * Reads an InputStream to its end, as raw bytes or as text. An IOException is logged and whatever
 * was read before it is returned, so callers get a possibly partial result instead of an
 * exception.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class HttpHelper {

    public static final String TAG = AppLog.formatTag("HttpHelper");

    /**
     * Read a InputStream to the byteArray.
     * 
     * @param is
     *            InputStream
     * @return bytes of InputStream
     */
    public static byte[] readBytes( final InputStream is) {
        // Leaves is open, so the caller must close it; read returns -1 at end of stream, which
        // ends the loop.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        int count;
        try {
            while ((count = is.read(buf)) >= 0) {
                out.write(buf, 0, count);
            }
        } catch (IOException ex) {
            AppLog.logInfoWithError(TAG, ex + "", ex);
        }
        return out.toByteArray();
    }


    public static String readText( final InputStream is) {
        // No charset is given, so InputStreamReader decodes with the platform default. The finally
        // block closes the reader, which also closes is.
        final Reader reader = new InputStreamReader(is);
        final StringBuilder builder = new StringBuilder();

        final char[] dst = new char[1024];
        int len;
        try {
            while (0 < (len = reader.read(dst))) {
                builder.append(dst, 0, len);
            }
        } catch (IOException ex) {
            AppLog.logInfoWithError(TAG, ex + "", ex);
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                AppLog.logInfoWithError(TAG, ex + "", ex);
            }
        }

        return builder.toString();
    }
}
