/*
 * Logging helpers for investigation: padding text to four characters, and dumping HTTP headers or
 * raw response bytes to the log. Both dump methods catch every exception and only log it, so they
 * never make the caller fail.
 */
package app.util;

import android.text.TextUtils;

import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class DebugHelper {

    public static final String TAG = AppLog.formatTag("DebugHelper");

    /**
     * For example, "7" gives "0007", while "12345" is returned unchanged.
     */
    static public String padToFourChars(String s) {
        //四桁に満たないときは前部を「0」で埋める
        return s.length() < 4 ? StringUtils.leftPad(s, 4, "0") : s;
    }

    /**
     * Logs one line per header, in the form key, a full-width colon, then the list of values. A
     * null key, which HttpURLConnection uses for the status line, prints as "null".
     */
    public static void dumpHttpHeaders(URLConnection con) {
        try {
            AppLog.logInfo(TAG, "===== dumpHttpHeaders =====");
            //HTTPヘッダの各項目をログ出力
            Map<String, List<String>> headerMap = con.getHeaderFields();

            // URLConnectionのgetHeaderFields()メソッドでヘッダー情報を取得
            if (headerMap == null || headerMap.size() == 0) {
                AppLog.logError(TAG, "headerが取得できない");
            } else {
                Set<String> keys = headerMap.keySet();

                StringBuilder builder = new StringBuilder();
                for (String key : keys) {
                    builder.append(key).append("：").append(headerMap.get(key)).append("\r\n");
                }

                String msg = builder.toString();

                if (TextUtils.isEmpty(msg)) {
                    AppLog.logError(TAG, "headerが空");
                } else {
                    AppLog.logDebug(TAG, msg);
                }
            }
        } catch (java.lang.Exception e) {
            AppLog.logError(TAG, "調査用ログ出力で例外発生");
            AppLog.logDebugWithError(TAG, "", e);
        }
    }

    /**
     * A null or empty response is logged as an error and not dumped; other responses are logged as
     * uppercase hex, two characters per byte.
     */
    public static void dumpByteResponse(byte[] response) {

        AppLog.logInfo(TAG, "===== dumpByteResponse =====");

        if (response == null || response.length == 0) {
            AppLog.logError(TAG, "responseが空");
            return;
        }

        AppLog.logInfo(TAG, "response.length=>" + response.length);

        try {
            String hex = BinUtil.bytesToHex(response);
            AppLog.logInfo(TAG, "str_response=>" + hex);
        } catch (java.lang.Exception e) {
            AppLog.logError(TAG, "調査用ログ出力で例外発生");
            AppLog.logDebugWithError(TAG, "", e);
        }
    }
}
