/*
 * Callbacks through which a transfer session reports progress, transfer totals, a message type,
 * finish and completion.
 */
package app.print.service;

import jp.co.beltelio.mcopy.app.DFEServiceMessageType;

public interface DfeListener {
    void onProgress(int transferCount, int transferTotal);

    void onTransfer(int fileCount, long totalSize);

    void onMessage(DFEServiceMessageType androidMessageType);

    void onFinish();

    void onComplete();
}
