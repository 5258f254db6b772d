/*
 * Extends the import list task so that each content URI's last-modified time from its provider is
 * copied onto the local file. Only this metadata hook is overridden, and the scanning and copying
 * are inherited.
 */
package app.filetask;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import app.util.AppLog;

import java.io.File;
import java.util.List;

import jp.co.beltelio.mcopy.app.AppBean;

public class CreateImportFileListBySafTask extends CreateImportFileListTask {
    public static final String tag = AppLog.formatTag("CreateImportFileListBySafTask");

    public CreateImportFileListBySafTask(ConnectivityManager cm, FileListCallback callback, List<Uri> uris, List<String> paths, List<String> urls) {
        super(cm, callback, uris, paths, urls);
    }

    @Override
    public void applyMetadata(File dest, Uri source) {
        String lastModKey = android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED;
        String[] proj = {lastModKey};
        Cursor metaCursor = AppBean.getContext().getContentResolver().query(source, proj, null, null, null);
        // A null cursor means nothing can be read, so the copy keeps its own timestamp.
        if (metaCursor == null) return;
        if (metaCursor.moveToFirst()) {
            int modTimeIndex = metaCursor.getColumnIndex(lastModKey);
            // The isNull check keeps a missing time separate from a stored 0, so a missing value
            // never resets the file's date to the epoch.
            Long modTimeLong = metaCursor.isNull(modTimeIndex) ? null : metaCursor.getLong(modTimeIndex);
            AppLog.logInfo(tag, lastModKey + ":" + modTimeLong);
            if (modTimeLong != null) {
                dest.setLastModified(modTimeLong);
            }
        }
        metaCursor.close();
    }

}
