package app.scan.callbacks;

/**
 * Interface definition for a callback to be invoked when application need to execute some actions by
 * scan file progress.
 */
public interface ScanProgressCallback {

    /**
     * Called when execute the onPre Action.
     */
    void onPrepare();

    /**
     * Called when execute the onPost Action.
     */
    void onComplete();

    /**
     * Called when execute the onCancel Action.
     */
    void onCancel();
}
