/*
 * Lists documents through a DocumentFileOperator in the background and hands them to the listener
 * wrapped in a ScanResult. Only when the AppBean singleton's current service type is SCAN does it
 * carry selection flags over from AppBean's document list by path and then replace that list;
 * otherwise the shared list is left alone. Documents with no earlier entry start unselected, the
 * opposite default from the import task. Since doInBackground always returns true, onLoaded is the
 * callback reached.
 */
package app.filetask;

import android.os.AsyncTask;

import app.util.AppLog;

import java.util.List;

import app.file.DocumentFileOperator;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;

public class ScanFilesTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TAG = AppLog.formatTag("GetScanFileListTask");
    public final DocumentFileOperator repository;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    public ScanResult result;
    public final ScanListener listener;

    public ScanFilesTask(DocumentFileOperator repository, ScanListener listener) {
        this.listener = listener;
        this.repository = repository;
    }

    @Override
    public void onPreExecute() {
        try{
            AppLog.logInfo(TAG, "GetScanFileListTask start onPreExecute()");
        }finally {
            AppLog.logInfo(TAG, "GetScanFileListTask end onPreExecute()");
        }
    }

    @Override
    public Boolean doInBackground(Void... nothing) {
        List<TalrovelDocument> documents = repository.listDocumentsWithFilter();
        // For other service types the fresh list still goes to the listener, but selection flags
        // stay as the operator set them.
        if(AppBean.getInstance().getServiceType() == ServiceType.SCAN) {
            // Runs before setDocuments so the comparison uses the previous list.
            markMissingDocuments(documents, AppBean.getInstance().getDocuments());
            AppBean.getInstance().setDocuments(documents);
        }
        result = new ScanResult(documents);
        return true;
    }

    // 以前の選択状態を同期します。
    public final void markMissingDocuments(List<TalrovelDocument> documents, List<TalrovelDocument> existing) {
        // E.g. with existing {A selected} and a new list {A, C}, A becomes selected and C is
        // cleared to unselected.
        for (TalrovelDocument document : documents)
            if (!syncStateWith(existing, document))
                document.setSelected(false);
    }

    /**
     * Returns true at the first path match after copying its flag; later duplicates in existing
     * are ignored.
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
        AppLog.logInfo(TAG, "GetScanFileListTask start onPostExecute()");
        try {
            // With no listener nothing is reported, yet the finally block still logs the end.
            if (listener != null) {
                if(isCompleted){
                    listener.onLoaded(result);
                }else{
                    listener.onFinish();
                }
            }
        }finally {
            AppLog.logInfo(TAG, "GetScanFileListTask end onPostExecute()");
        }
    }

    public static class ScanResult {
        public final List<TalrovelDocument> documents;

        public ScanResult(List<TalrovelDocument> documents) {
            this.documents = documents;
        }

        public List<TalrovelDocument> getDocuments() {
            return documents;
        }
    }

    public interface ScanListener {
        void onFinish();
        void onLoaded(ScanResult result);
    }
}
