package jp.co.beltelio.mcopy.app;

import android.os.AsyncTask;

import app.filetask.RecoveryScanTask;
import app.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class ScanRecoveryManager {

    public ScanRecoveryListener listener;

    public ScanRecoveryState state;

    public long requiredSpace = 0;

    public interface ScanRecoveryListener {
        void onScanRecoveryFinished();
    }

    public enum ScanRecoveryState {
        SCAN_RECOVERY_STATE_ERROR_STORAGE, SCAN_RECOVERY_STATE_ERROR_COPY, SCAN_RECOVERY_STATE_SUCCESS
    }

    /**
     * Checks if there are files that need to be recovered
     * 
     * @return true: if at least one file needs to be recovered
     */
    public boolean hasFilesToRecover() {
        // This prunes the recovery list as a side effect, so the size read afterwards counts only
        // files that still need recovery.
        removeInvalidFiles();
        return (AppBean.getInstance().getRecoveryFileList().size() > 0);
    }

    /**
     * Returns error message
     * 
     * @return message for the current state
     */
    public String getErrorMessage() {
        switch (state) {
        case SCAN_RECOVERY_STATE_ERROR_STORAGE:
            return String.format(AppBean.getContext().getString(R.string.error_scan_recovery_storage),
                    TalrovelHelper.getDisplayFileSize(requiredSpace, AppBean.getContext()));
        case SCAN_RECOVERY_STATE_ERROR_COPY:
            return AppBean.getContext().getString(R.string.error_scan_recovery_copy);
        // The success state also returns a message here, unlike in MigratePrintManager.
        case SCAN_RECOVERY_STATE_SUCCESS:
            return AppBean.getContext().getString(R.string.alert_success_scan_recovery);
        default:
            return "";
        }
    }

    /**
     * Starts the recovery and notifies the listener of the result
     */
    public void startRecovery() {
        new RecoveryScanTask(new RecoveryScanTask.RecoveryListener() {
            @Override
            public void onResult(boolean result) {
                // Only true leads to success; false is reported as a copy error.
                state = result ? ScanRecoveryState.SCAN_RECOVERY_STATE_SUCCESS : ScanRecoveryState.SCAN_RECOVERY_STATE_ERROR_COPY;
                listener.onScanRecoveryFinished();
            }
        }, AppBean.getInstance().getRecoveryFileList()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Check if there's enough to store the files to be transferred
     * 
     * @return false: if space left in storage is less than the files size
     */
    public boolean checkStorage() {
        List<String> paths = new ArrayList<String>();

        for (String file : AppBean.getInstance().getRecoveryFileList()) {
            // The recovery path is joined to the name with no separator, unlike the save-directory
            // path in needsRecovery.
            paths.add(AppBean.getInstance().getScanTempDir() + file);
        }

        final long requiredSize = FileHelper.getTotalSize(paths);
        final long availableSize = FileHelper.getAvailableSpace(AppBean.getInstance().getScanSaveDir());

        // An exactly equal amount of free space passes. Free space is measured on the scan save
        // directory.
        if (availableSize < requiredSize) {
            // This stores the shortfall, not the total. For example, 50 MB needed with 30 MB free
            // stores 20 MB, which getErrorMessage formats for display.
            requiredSpace = requiredSize - availableSize;
            state = ScanRecoveryState.SCAN_RECOVERY_STATE_ERROR_STORAGE;
            return false;
        }
        return true;
    }

    /**
     * Set listener
     * 
     * @param l
     */
    public void setListener(ScanRecoveryListener l) {
        this.listener = l;
    }

    /**
     * Removes invalid files from the list
     */
    public final void removeInvalidFiles() {
        for (String path : AppBean.getInstance().getRecoveryFileList()) {
            if (!needsRecovery(path)) {
                AppBean.getInstance().removeRecoveryFile(path);
            }
        }
    }

    /**
     * Check if file needs to be recovered
     * 
     * @return true: if the file is missing or smaller at the save location
     */
    public final boolean needsRecovery(String path) {
        // targetPath is the copy under the recovery path; sourcePath below is the copy in the save
        // directory.
        final String targetPath = AppBean.getInstance().getScanTempDir() + path;
        if (!FileHelper.fileExists(targetPath)) {
            // With no file at the recovery path there is nothing to restore from.
            return false;
        }

        final String sourcePath = AppBean.getInstance().getScanSaveDir() + File.separator + path;
        if (!FileHelper.fileExists(sourcePath)) {
            return true;
        }

        // Recovery is needed only if the recovery copy is strictly larger. For example, 2048 bytes
        // against 1024 gives true, while equal sizes give false.
        return new File(targetPath).length() > new File(sourcePath).length();
    }
}
