/*
 * Lists the offered services, each with a display name loaded from string resources at enum
 * initialization and its own set of accepted file extensions.
 */
package jp.co.beltelio.mcopy.app;

import jp.co.beltelio.mcopy.R;

public enum ServiceType {
    /**
     * フォトプリント
     */
    PHOTO_PRINT(AppBean.getContext().getString(R.string.service_photo_print)) {
        @Override
        public String[] getExtensions() {
            return Constant.IMAGE_EXTENSION_SET.toArray(new String[0]);
        }
    },

    /**
     * 普通紙プリント
     */
    PLAIN_PAPER_PRINT(AppBean.getContext().getString(R.string.service_plain_paper_print)) {
        @Override
        public String[] getExtensions() {
            return Constant.SUPPORTED_EXTENSION_SET.toArray(new String[0]);
        }
    },

    /**
     * ポストカードプリント
     */
    POSTCARD_PRINT(AppBean.getContext().getString(R.string.service_postcard_print)) {
        @Override
        public String[] getExtensions() {
            return Constant.ALL_FILE_EXTENSION_SET.toArray(new String[0]);
        }
    },

    /**
     * スキャン
     */
    SCAN(AppBean.getContext().getString(R.string.service_scan)) {
        @Override
        public String[] getExtensions() {
            return Constant.ALL_FILE_EXTENSION_SET.toArray(new String[0]);
        }
    },
    ;

    public final String mName;

    private ServiceType(final String name) {
        this.mName = name;
    }

    /**
     * Abstract, so every constant supplies a body, and each body shown converts a Constant set
     * into an array rather than returning null. POSTCARD_PRINT and SCAN both use
     * ALL_FILE_EXTENSION_SET.
     */
    abstract public String[] getExtensions();

    @Override
    public String toString() {
        // Returns the localized name, so string conversion shows the resource text, not the
        // constant name.
        return mName;
    }
}
