package jp.co.beltelio.mcopy.app;

/**
 * Display names are read from resources when the enum class is first loaded, so the app context
 * must exist by then. The text stays in the locale active at that moment.
 */
public enum FileSearchType {
    /**
     * ギャラリー
     */
    GALLERY(AppBean.getAppContext().getString(R.string.file_search_type_gallery)) {
        @Override
        public String[] getExtensions() {
            return (String[]) Constant.RASTER_EXTENSION_SET.toArray();
        }
    },

    /**
     * ドキュメント
     */
    DOCUMENT(AppBean.getAppContext().getString(R.string.file_search_type_document)) {
        @Override
        public String[] getExtensions() {
            return (String[]) Constant.DOCUMENT_EXTENSION_SET.toArray();
        }
    },

    /**
     * その他
     */
    OTHER(AppBean.getAppContext().getString(R.string.file_search_type_other)) {
        @Override
        public String[] getExtensions() {
            return (String[]) Constant.TIFF_EXTENSION_SET.toArray();
        }
    },

    /**
     * スキャン済み
     */
    SCAN(AppBean.getAppContext().getString(R.string.file_search_type_scan)),
    ;

    public final String mName;

    private FileSearchType(final String name) {
        this.mName = name;
    }

    /**
     * SCAN does not override this, so callers get null for it and must handle that case.
     */
    public String[] getExtensions() {
        return null;
    }

    @Override
    public String toString() {
        return mName;
    }
}
