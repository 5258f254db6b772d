/*
 * Copies every supported import batch held by the shared ShareFileManager into the app's current
 * directory on a background thread, then passes the manager's collected results to the callback on
 * the main thread. A failed copy is reported by changing that batch's result list inside the
 * shared manager, not by a return value.
 */
package app.filetask;

import android.os.AsyncTask;

import app.file.DocumentFileOperator;
import app.model.ImportBatch;
import app.util.AppLog;

import java.util.ArrayList;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ImportResults;
import jp.co.beltelio.mcopy.app.ShareFileManager;

/**
 * Copy import files to a new folder
 */
public class CopyImportFileListTask extends AsyncTask<Void, Void, Void> {
    public interface ImportCallback {
        void onResult(ArrayList<ImportResults> result);
    }

    public static final String tag = AppLog.formatTag("CopyImportFileListTask");

    public final ShareFileManager fileManager = ShareFileManager.getInstance();
    public final ImportCallback callback;

    public CopyImportFileListTask(ImportCallback callback) {
        this.callback = callback;
    }

    @Override
    public Void doInBackground(Void... voids) {
        String newDirPath = AppBean.getInstance().getCurrentDir();

        // Only batches supported for the current service type are copied, and they are read from
        // the shared manager at run time.
        ArrayList<ImportBatch> allImportBatches = ShareFileManager.getInstance().getSupportedFiles(AppBean.getInstance().getServiceType());
        for (ImportBatch importBatch : allImportBatches) {
            if (isCancelled()) {
                AppLog.logError(tag, "CopyImportFileListTask is cancel...");
                break;
            }
            if (!DocumentFileOperator.saveToNewFolder(importBatch.file.getPath(), newDirPath, importBatch.name)) {
                // Clearing first makes FAILED replace any earlier result such as SUCCESS, so that
                // batch reports only the copy failure.
                importBatch.importResults.clear();
                importBatch.importResults.add(ImportResults.FAILED);
            }
        }

        // The refresh runs even when the loop stopped early on cancellation, so files copied
        // before the break are picked up.
        AppBean.getInstance().refreshDocuments();
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        AppLog.logInfo(tag, "CopyImportFileListTask start onPostExecute()");
        try {
            if (callback != null) {
                callback.onResult(fileManager.getAllResults());
            }
        } finally {
            AppLog.logInfo(tag, "CopyImportFileListTask end onPostExecute()");
        }
    }
}
