/*
 * Outcome of a file import: SUCCESS or one of eight failure reasons.
 */
package jp.co.beltelio.mcopy.app;

public enum ImportResults {
    SUCCESS, FAILED, UNIMPORTABLE, FILE_NAME_LIMIT_OVER, FILE_SIZE_LIMIT_OVER, UNSUPPORTED_FILE, STORAGE_NOT_ENOUGH,DOWNLOAD_ERROR,NO_INTERNET_ACCESS
}
