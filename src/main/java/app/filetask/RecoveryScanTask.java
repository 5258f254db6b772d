/*
 * Restores interrupted scan results by copying each named document from the AppBean scan temp
 * directory into the scan save directory, in the background. For each name, any existing target is
 * removed first, then the parent folder is made sure of, then the file is copied. A failure at any
 * step marks the whole run as failed, but the loop still moves on to the next name. The overall
 * boolean, true only when every name succeeded, goes to the listener on the UI thread.
 */
package app.filetask;

import android.os.AsyncTask;

import app.util.AppLog;

import java.io.File;
import java.util.List;

import app.util.FileHelper;
import jp.co.beltelio.mcopy.app.AppBean;

import org.apache.commons.io.FileUtils;

public class RecoveryScanTask extends AsyncTask<Void, Void, Boolean> {

    public static final String TAG = AppLog.formatTag("RecoveryScanTask");

    public final RecoveryListener listener;
    public final List<String> names;

    public RecoveryScanTask(RecoveryListener listener, List<String> names) {
        this.listener = listener;
        this.names = names;
    }

    @Override
    public Boolean doInBackground(Void... nothing) {
        boolean isSuccess = true;
        for (String docName : names) {
            // Paths are built by plain string concatenation, so both directory values must end
            // with a separator for docName to land inside them.
            File sourceFile = new File(AppBean.getInstance().getScanTempDir() + docName);
            String targetPath = AppBean.getInstance().getScanSaveDir() + docName;
            // When deleteFile reports failure the name is skipped, leaving the temp copy and its
            // recovery entry in place for a later attempt.
            if(!FileHelper.deleteFile(targetPath)){
                AppLog.logWarn(TAG, "Error in delete file in scan folder");
                isSuccess = false;
                continue;
            }
            File targetFile = new File(targetPath);

            File parentFile = targetFile.getParentFile();
            // exists() is checked first because mkdirs returns false when the folder is already
            // there.
            if (parentFile.exists() || parentFile.mkdirs()) {
                try {
                    // copyFileToDirectory keeps the source file name, which is the same last path
                    // part as targetPath, so the copy lands at targetPath.
                    FileUtils.copyFileToDirectory(sourceFile, parentFile);
                    // The work copy and the AppBean entry are removed only once the copy is in
                    // place, so a failed copy can be recovered at the next start.
                    AppBean.getInstance().removeRecoveryFile(docName);
                    FileUtils.deleteQuietly(sourceFile);
                } catch (Exception e) {
                    e.printStackTrace();

                    //コピーに失敗した場合、フォルダーが空なら削除する。
                    File createdDir = new File(targetFile.getPath()).getParentFile();
                    File[] files = createdDir.listFiles();
                    if (files.length == 0)
                        FileUtils.deleteQuietly(createdDir);

                    isSuccess = false;
                }
            } else {
                AppLog.logWarn(TAG, "Error in create parent folder in scan");
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) listener.onResult(result);
    }

    public interface RecoveryListener {
        void onResult(boolean result);
    }
}
