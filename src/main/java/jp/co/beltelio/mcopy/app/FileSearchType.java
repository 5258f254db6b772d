/*
 * Lists file-search categories, each with a display name read from string resources once, when the
 * enum is initialized, and the file extensions it matches.
 */
package jp.co.beltelio.mcopy.app;

import jp.co.beltelio.mcopy.R;

public enum FileSearchType {
    /**
     * ギャラリー
     */
    GALLERY(AppBean.getContext().getString(R.string.file_search_type_gallery)) {
        @Override
        public String[] getExtensions() {
            return Constant.RASTER_EXTENSION_SET.toArray(new String[0]);
        }
    },

    /**
     * ドキュメント
     */
    DOCUMENT(AppBean.getContext().getString(R.string.file_search_type_document)) {
        @Override
        public String[] getExtensions() {
            return Constant.DOCUMENT_EXTENSION_SET.toArray(new String[0]);
        }
    },

    /**
     * その他
     */
    OTHER(AppBean.getContext().getString(R.string.file_search_type_other)) {
        @Override
        public String[] getExtensions() {
            return Constant.TIFF_EXTENSION_SET.toArray(new String[0]);
        }
    },

    /**
     * スキャン済み
     */
    SCAN(AppBean.getContext().getString(R.string.file_search_type_scan)),
    ;

    public final String mName;

    private FileSearchType(final String name) {
        this.mName = name;
    }

    public String[] getExtensions() {
        // Default for constants without their own body: SCAN uses it and gets null, not an empty
        // array, so callers must check for null.
        return null;
    }

    @Override
    public String toString() {
        return mName;
    }
}
