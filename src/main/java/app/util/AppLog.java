package app.util;

/**
 * ログ出力用のクラスです。出力処理は行いません。
 */
public abstract class AppLog {

    /**
     * Length of the "talrovel_" prefix.
     */
    public static final int PREFIX_LENGTH = 9;
    
    /**
     * TAG生成に使用する値です。
     * 
     * @param tag タグ名
     * @return formatted TAG メッセージに付与されるタグ
     */
    public static String formatTag(String tag) {
        // Tags longer than 41 characters keep their first 40, e.g. a 60-character tag gives a
        // 49-character result.
        final int LONG_TAG_LIMIT = 50 - PREFIX_LENGTH;

        if (tag.length() > LONG_TAG_LIMIT) {
            return "talrovel_" + tag.substring(0, (LONG_TAG_LIMIT) - 1);
        }
        return "talrovel_" + tag;
    }

    /**
     * All log methods are empty, so messages and exceptions passed in are dropped.
     */
    public static void logInfo(String tag, String msg) {
    }

    public static void logInfoWithError(String tag, String msg, Throwable cause) {
    }

    public static void logWarn(String tag, String msg) {
    }

    public static void logWarnWithError(String tag, String msg, Throwable cause) {
    }

    public static void logDebug(String tag, String msg) {
    }

    public static void logDebugWithError(String tag, String msg, Throwable cause) {
    }

    public static void logError(String tag, String msg) {
    }
}
