package app.util;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public abstract class UriHelper {
    public static final String TAG = AppLog.formatTag("UriHelper");
    
    /**
     * Percent-escapes in the file uri are decoded back to literal characters. Returns "" if UTF-8
     * is unsupported.
     */
    public static String toUriString(final File localFile) {
        try {
            return URLDecoder.decode(Uri.fromFile(localFile).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.logDebugWithError(TAG, "", e);
            return "";
        }
    }

    public static String pathToUriString(final String localPath) {
        return toUriString(new File(localPath));
    }
    
    /**
     * The canonical path resolves ".." and symbolic links. Returns "" if that resolution throws
     * IOException. A file uri from toUriString holds the path unescaped, so its path is taken as
     * it stands; parsing it would cut it at a '#' or '?'.
     */
    public static String uriToCanonicalPath(final String fileUri) {
        final File file = new File(fileUri.startsWith("file://") ? fileUri.substring("file://".length()) : Uri.parse(fileUri).getPath());
        String canonicalPath = "";
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            AppLog.logWarnWithError(TAG, "", e);
        }
        return canonicalPath;
    }

}
