package app.filetask;

import android.os.AsyncTask;

import app.util.AppLog;
import app.util.FileHelper;

import java.io.File;
import java.util.List;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.document.TalrovelDocument;

/**
 * Delete the selected document files
 */
public class FileDeleteTask extends AsyncTask<Void, Void, Boolean> {
    public interface DeleteCallback {
        void onSuccess();

        void onFailure();
    }

    public static final String tag = AppLog.formatTag("FileDeleteTask");

    public final DeleteCallback callback;
    public final List<TalrovelDocument> documents;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
        // The document list is captured at construction. Documents added later are not deleted.
        this.documents = AppBean.getPrintSettings().getSendableDocuments();
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        // Stops at the first file that cannot be deleted and reports failure. Files deleted before
        // it stay deleted.
        for (TalrovelDocument document : this.documents) {
            File file = new File(document.getPath());
            if (!file.delete()) {
                return false;
            }
            // Removes the containing folder only when this delete left it empty.
            File folder = file.getParentFile();
            AppLog.logError(tag, "deleteFileEmptyFolder : " + FileHelper.deleteIfEmptyDir(folder));
        }
        return true;
    }

    @Override
    public void onPreExecute() {
        try {
            AppLog.logInfo(tag, "FileDeleteTask start onPreExecute()");
        } finally {
            AppLog.logInfo(tag, "FileDeleteTask end onPreExecute()");
        }
    }

    @Override
    public void onPostExecute(Boolean success) {
        AppLog.logInfo(tag, "FileDeleteTask start onPostExecute()");
        try {
            if (this.callback != null) {
                if (success.booleanValue()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        } finally {
            AppLog.logInfo(tag, "FileDeleteTask end onPostExecute()");
        }
    }
}
