package jp.co.beltelio.mcopy.app;

import android.os.AsyncTask;

import app.filetask.CopyFilesTask;
import app.util.FileHelper;

import java.io.File;

import org.apache.commons.io.FileUtils;

import jp.co.beltelio.mcopy.R;

/**
 * Manages migration of the print work directory.
 */
public class MigratePrintManager {

    public MigratePrintListener listener;

    public MigratePrintState state;

    public boolean fitsInStorage;

    public int copyCount = 0;

    public interface MigratePrintListener {
        void onMigratePrintFinished();
    }

    public enum MigratePrintState {
        MIGRATE_PRINT_STATE_ERROR_STORAGE, MIGRATE_PRINT_STATE_ERROR_COPY, MIGRATE_PRINT_STATE_SUCCESS
    }

    /**
     * Returns an empty string for SUCCESS and for any other state without a message.
     */
    public String getErrorMessage() {
        switch (state) {
        case MIGRATE_PRINT_STATE_ERROR_STORAGE:
            return AppBean.getContext().getString(R.string.error_migrate_print_storage);
        case MIGRATE_PRINT_STATE_ERROR_COPY:
            return String.format(AppBean.getContext().getString(R.string.error_migrate_print_copy), copyCount,
                    AppBean.getContext().getString(R.string.app_name));
        default:
            return "";
        }
    }

    public void setListener(MigratePrintListener l) {
        this.listener = l;
    }

    /**
     * Check if there's enough to store the folder to be transferred
     * 
     * @return false: if space left in storage is not enough
     */
    public boolean checkStorage() {
        // The required space is the size of the print work directory scaled by
        // REQUIRED_STORAGE_RATE. For example, a 40 MB directory with a rate of 2 needs more than
        // 80 MB free to count as a full fit.
        final long receiveSize = FileUtils.sizeOfDirectory(AppBean.getInstance().getMigratePrintDir())
                * Constant.REQUIRED_STORAGE_RATE;
        final long availableSize = FileHelper.getAvailableSpace(AppBean.getInstance().getDataDir().getPath());
        if (availableSize > receiveSize) {
            fitsInStorage = true;
            return true;
        }
        // Minimum free space needed to start the migration
        if (availableSize > 1.05381888E7) {
            fitsInStorage = false;
            return true;
        }
        // Below the floor the work directory is deleted, so its files are gone even though false
        // is returned.
        state = MigratePrintState.MIGRATE_PRINT_STATE_ERROR_STORAGE;
        FileHelper.deleteRecursively(AppBean.getInstance().getMigratePrintDir());
        return false;
    }

    /**
     * Check if source directory is valid for migration
     * 
     * @return true: if the directory exists and is not empty
     */
    public boolean isWorkDirectoryValid() {
        File dir = AppBean.getInstance().getMigratePrintDir();

        // Folder does not exist
        if (!dir.exists()) {
            return false;
        }

        // Folder exists but is empty
        if (FileHelper.isDirectoryTreeEmpty(dir)) {
            // Deleting the empty tree here is a side effect of what looks like a read-only check.
            FileHelper.deleteRecursively(dir);
            return false;
        }
        return true;
    }

    public void startMigrate() {
        new CopyFilesTask(new CopyFilesTask.CopyFilesTaskListener() {
            @Override
            public void onCompleted(final int result) {
                // A positive result counts as a copy error and its value appears in the error
                // message. Zero or a negative value counts as success.
                if (result > 0) {
                    copyCount = result;
                    state = MigratePrintState.MIGRATE_PRINT_STATE_ERROR_COPY;
                } else {
                    state = MigratePrintState.MIGRATE_PRINT_STATE_SUCCESS;
                }

                // The listener is not null-checked, so setListener must be called before
                // startMigrate.
                listener.onMigratePrintFinished();
            }
        }, AppBean.getInstance().getMigratePrintDir(), fitsInStorage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
