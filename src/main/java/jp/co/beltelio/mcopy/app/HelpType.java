/*
 * Maps each help topic to a bundled HTML page in two languages plus a title string resource;
 * getUrl() chooses between the two pages.
 */
package jp.co.beltelio.mcopy.app;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public enum HelpType {

    /**
     * 印刷
     */
    PRINT_HELP("file:///android_asset/help/android/print.htm",
            "file:///android_asset/help-ja/android/print.htm", R.string.help_title_print),

    /**
     * スキャン
     */
    SCAN_HELP("file:///android_asset/help/android/scan.htm", "file:///android_asset/help-ja/android/scan.htm",
            R.string.help_title_scan),

    /**
     * Wi-Fi設定
     */
    WIFI_HELP("file:///android_asset/help/android/wifi.htm", "file:///android_asset/help-ja/android/wifi.htm",
            R.string.help_title_wifi),

    /**
     * スキャン済みファイル読み込み
     */
    MIGRATE_SCANNED_FILE_HELP("file:///android_asset/help/android/scan_import.htm",
            "file:///android_asset/help-ja/android/scan_import.htm", R.string.help_title_migrate),
    ;

    public final String mURL;

    public final String mURL_ja;

    public final int mTitle;

    private HelpType(final String url, final String urlJa, final int title) {
        this.mURL = url;
        this.mURL_ja = urlJa;
        this.mTitle = title;
    }

    /**
     * ヘルプURLを取得します。
     * @return URL
     */
    public String getUrl() {
        // Checked on each call rather than stored. For example, when this returns true for "ja",
        // PRINT_HELP yields the help-ja print.htm page; otherwise it yields
        // help/android/print.htm.
        if (TalrovelHelper.isCurrentLocale("ja")) {
            return mURL_ja;
        }
        return mURL;
    }

    /**
     * タイトルリソースIDを取得します。
     * @return タイトルリソースID
     */
    public int getTitleResId() {
        // Returns a resource ID, not text; resolve it through a Context.
        return mTitle;
    }
}
