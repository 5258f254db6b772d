/*
 * Names the preview kinds: print, gallery, scan and document.
 */
package jp.co.beltelio.mcopy.app;

public enum PreviewType {
    PRINT_PREVIEW, Gallery_PREVIEW, SCAN_PREVIEW,DOCUMENT_PREVIEW
}
