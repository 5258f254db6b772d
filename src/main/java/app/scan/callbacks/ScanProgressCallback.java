package app.scan.callbacks;

/**
 * Interface definition for a callback to be invoked when application need to execute some actions by
 * scan file progress.
 */
public interface ScanProgressCallback {

    /**
     * Called when the storage card is ejected.
     */
    void onMediaEject();

    /**
     * Called when the selection is confirmed.
     */
    void onComplete();

    /**
     * Called when the storage card is mounted.
     */
    void onMediaMounted();
}
