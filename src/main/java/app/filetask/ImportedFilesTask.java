/*
 * Loads the documents of one service type through a DocumentFileOperator in the background and
 * publishes them both to the AppBean singleton and, through an ImportResult, to the listener.
 * Before the shared list is replaced, each new document takes the selection state of an existing
 * document with the same path, and documents with no match are marked selected. onPostExecute runs
 * on the UI thread; as doInBackground always returns true, the shown path always ends in onLoaded.
 */
package app.filetask;

import android.os.AsyncTask;

import app.util.AppLog;

import java.util.List;

import app.file.DocumentFileOperator;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;

public class ImportedFilesTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TAG = AppLog.formatTag("GetImportedFileListTask");
    public final DocumentFileOperator repository;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    public ImportResult result;
    public final ServiceType serviceType;
    public final ImportListener listener;

    public ImportedFilesTask(DocumentFileOperator repository, ServiceType serviceType, ImportListener listener) {
        this.listener = listener;
        this.repository = repository;
        this.serviceType = serviceType;
    }

    @Override
    public void onPreExecute() {
        try {
            AppLog.logInfo(TAG, "GetImportedFileListTask start onPreExecute()");
        }finally {
            AppLog.logInfo(TAG, "GetImportedFileListTask end onPreExecute()");
        }
    }

    @Override
    public Boolean doInBackground(Void... nothing) {
        List<TalrovelDocument> documents = repository.listDocumentsByService(serviceType);
        // Must run before setDocuments, which overwrites the list being compared against.
        markMissingDocuments(documents, AppBean.getInstance().getDocuments());
        AppBean.getInstance().setDocuments(documents);
        result = new ImportResult(documents);
        return true;
    }

    /**
     * A document whose path is absent from existing starts selected; e.g. with existing paths {A}
     * and a new list {A, B}, A keeps its old flag and B becomes selected.
     */
    public final void markMissingDocuments(List<TalrovelDocument> documents, List<TalrovelDocument> existing) {
        for (TalrovelDocument document : documents)
            if (!syncStateWith(existing, document))
                document.setSelected(true);
    }

    /**
     * Linear search by path equality that returns true at the first match, so with duplicate paths
     * in existing only the earlier entry's flag is copied.
     */
    public final boolean syncStateWith(List<TalrovelDocument> existing, TalrovelDocument document) {
        for (TalrovelDocument scannedDocument : existing)
            if (document.getPath().equals(scannedDocument.getPath())) {
                document.setSelected(scannedDocument.isSelected());
                return true;
            }
        return false;
    }

    @Override
    public void onPostExecute(Boolean isCompleted) {
        AppLog.logInfo(TAG, "GetImportedFileListTask start onPostExecute()");
        try {
            // Both callbacks are skipped when no listener was given, but the finally block still
            // writes the end log line.
            if (listener != null)
                if (isCompleted) {
                    listener.onLoaded(result);
                } else {
                    listener.onFinish();
                }
        }finally {
            AppLog.logInfo(TAG, "GetImportedFileListTask end onPostExecute()");
        }
    }

    /**
     * Wraps the list built in doInBackground for delivery to onLoaded.
     */
    public static class ImportResult {
        public final List<TalrovelDocument> documents;

        public ImportResult(List<TalrovelDocument> documents) {
            this.documents = documents;
        }

        public List<TalrovelDocument> getDocuments() {
            return documents;
        }
    }

    public interface ImportListener {
        void onFinish();
        void onLoaded(ImportResult result);
    }
}
