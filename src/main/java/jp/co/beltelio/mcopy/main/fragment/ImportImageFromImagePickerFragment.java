/*
 * Imports a set of picked image URIs and file paths, then walks the user through any problems
 * before handing the files to the imported-file list screen. Creating the view starts the process.
 * A DocumentFileOperator load task runs behind a progress spinner and returns one ImportResults
 * entry per item to importListener. handleResults then deals with one problem category per call
 * and shows a dialog for it. The dialog buttons come back through onPositiveClicked, which either
 * calls handleResults again or finishes. When only success remains, importOrWarn and
 * importFromPicker check the service type, the file count and free space, build the file list and
 * open the list screen. finish resets the ShareFileManager singleton before closing the host
 * activity, so import state does not carry over.
 */
package jp.co.beltelio.mcopy.main.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.filetask.CreateImportFileListTask;
import app.file.DocumentFileOperator;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;
import app.util.DialogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ImportResults;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.app.ShareFileManager;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class ImportImageFromImagePickerFragment extends TalrovelBaseFragment implements BaseTalrovelDialogFragment.OnDialogButtonListener {

    /**
     * Cached singleton that importFromPicker uses for supported counts and paths; the dialog
     * methods fetch the instance through getInstance() each time instead.
     */
    public final ShareFileManager shareFileManager = ShareFileManager.getInstance();

    /**
     * One operator runs both phases: the load task started in startImport and the list creation
     * started in importFromPicker.
     */
    public final DocumentFileOperator importer = new DocumentFileOperator();

    /**
     * Replaced by the load task's list in importListener. handleResults removes entries as it
     * handles each category, so an empty list means nothing is left to warn about.
     */
    public ArrayList<ImportResults> importResults = new ArrayList<>();
    /**
     * Inputs for the load task. setImportFiles must run before onCreateView calls beginImport, or
     * both lists are still empty and the failed dialog is shown.
     */
    public ArrayList<Uri> imageUris = new ArrayList<>();
    public List<String> filePaths = new ArrayList<>();

    /**
     * Dialog tags. The dialog methods pass them as identifiers, and onPositiveClicked dispatches
     * on them to continue the chain, finish, or retry the import.
     */
    private static final String DIALOG_NO_FILE_SUPPORTED_PRINT = "DIALOG_NO_FILE_SUPPORTED_PRINT";
    private static final String DIALOG_HAS_FILE_UNSUPPORTED_PRINT = "DIALOG_HAS_FILE_UNSUPPORTED_PRINT";
    private static final String DIALOG_CAN_NOT_IMPORT_ALL = "DIALOG_CAN_NOT_IMPORT_ALL";
    private static final String DIALOG_NO_ADD_FILE = "DIALOG_NO_ADD_FILE";
    private static final String DIALOG_STORAGE_NOT_ENOUGH = "DIALOG_STORAGE_NOT_ENOUGH";
    private static final String FILE_ADD_FAILURE_ERROR_DIALOG = "FILE_ADD_FAILURE_ERROR_DIALOG";
    private static final String FILE_ADDED_ERROR = "FILE_ADDED_ERROR";

    @Override
    public String getLogName() {
        return "ImportImageFromImagePickerFragment";
    }

    /**
     * Stores the caller's list references as they are, with no copy, replacing both lists
     * together.
     */
    public void setImportFiles(ArrayList<Uri> imageUris, ArrayList<String> filePaths) {
        this.imageUris = imageUris;
        this.filePaths = filePaths;
    }

    /**
     * Resets the shared import state first, then closes the activity; it needs the fragment to be
     * attached, since getActivity() is dereferenced.
     */
    public final void finish() {
        ShareFileManager.getInstance().reset();
        getActivity().finish();
    }

    /**
     * The failed dialog is shown only when both inputs are empty; for example, one URI with no
     * paths still goes to startImport.
     */
    public void beginImport() {

        if (TalrovelHelper.isNullOrEmpty(imageUris) && TalrovelHelper.isNullOrEmpty(filePaths)) {
            showFailedDialog();
        } else {
            startImport();
        }
    }

    /**
     * The spinner shown here is dismissed in importListener when results arrive. The first and
     * last task arguments are passed as null.
     */
    public void startImport() {
        DialogHelper.showIndeterminateProgress(getFragmentManager());

        importer.startLoadTask(null, importListener, imageUris, filePaths, null);
    }

    /**
     * Handles one category per call, in this priority order. Each dialog's positive button calls
     * back here until no categories are left. The success step comes last, so copying starts only
     * after every warning has been acknowledged. Every entry of a warned category is removed, so
     * each category is warned about once.
     */
    public void handleResults() {
        // On null or empty input it returns without showing any dialog, so no further button
        // callback arrives.
        if (importResults == null || importResults.isEmpty()) {
            return;
        }

        // Checked before the per-category cases and nothing is removed, because its dialog
        // finishes the screen. For example, [UNSUPPORTED_FILE, UNSUPPORTED_FILE] takes this
        // branch, while [UNSUPPORTED_FILE, SUCCESS] takes the next one and leaves [SUCCESS].
        if (isAllUnsupported(importResults)) {
            showNoSupportedFileDialog();
        } else if (importResults.contains(ImportResults.UNSUPPORTED_FILE)) {
            // removeAll with a singleton drops every matching entry, not just the first, so the
            // category is not warned about again.
            importResults.removeAll(Collections.singleton(ImportResults.UNSUPPORTED_FILE));
            showUnsupportedFileDialog();
        } else if (importResults.contains(ImportResults.FILE_NAME_LIMIT_OVER)) {
            importResults.removeAll(Collections.singleton(ImportResults.FILE_NAME_LIMIT_OVER));
            showFileNameLimitDialog();
        } else if (importResults.contains(ImportResults.FILE_SIZE_LIMIT_OVER)) {
            importResults.removeAll(Collections.singleton(ImportResults.FILE_SIZE_LIMIT_OVER));
            showFileSizeLimitDialog();
        } else if (importResults.contains(ImportResults.FAILED)) {
            importResults.removeAll(Collections.singleton(ImportResults.FAILED));
            showFailedDialog();
        } else if (this.importResults.contains(ImportResults.SUCCESS)) {
            // Only the first SUCCESS entry is removed here; importOrWarn works on all files
            // through ShareFileManager, not on these entries.
            this.importResults.remove(ImportResults.SUCCESS);
            importOrWarn(AppBean.getInstance().getServiceType());
        }
    }

    /**
     * A single OK button; onPositiveClicked finishes for this tag.
     */
    public final void showNoSupportedFileDialog() {
        DialogHelper.showConfirmDialog(getFragmentManager(), ImportImageFromImagePickerFragment.this, getString(R.string.title_confirm),
                getString(R.string.message_no_printable_files), getString(R.string.button_alert_ok), DIALOG_NO_FILE_SUPPORTED_PRINT);
    }

    /**
     * The count comes from ShareFileManager's records, because the matching entries were already
     * removed from importResults. Continue re-enters handleResults, and Cancel goes to
     * onNegativeClicked and finishes.
     */
    public final void showUnsupportedFileDialog() {
        int count = ShareFileManager.getInstance().countByResult(ImportResults.UNSUPPORTED_FILE);
        DialogHelper.showConfirmDialogWithNegative(
                getFragmentManager(), ImportImageFromImagePickerFragment.this, getString(R.string.title_confirm),
                String.format(getString(R.string.message_unsupported_files_continue), count, getString(R.string.unit_files)),
                getString(R.string.button_continue), getString(R.string.button_cancel), DIALOG_HAS_FILE_UNSUPPORTED_PRINT);
    }

    /**
     * Shares FILE_ADD_FAILURE_ERROR_DIALOG with the size-limit dialog, so OK on either one
     * continues the chain in the same way.
     */
    public final void showFileNameLimitDialog() {
        int count = ShareFileManager.getInstance().countByResult(ImportResults.FILE_NAME_LIMIT_OVER);
        DialogHelper.showConfirmDialog(getFragmentManager(), ImportImageFromImagePickerFragment.this, getString(R.string.title_confirm),
                String.format(getString(R.string.message_file_name_too_long), count, getString(R.string.unit_files)),
                getString(R.string.button_alert_ok), FILE_ADD_FAILURE_ERROR_DIALOG);
    }

    /**
     * TalrovelHelper builds this dialog and chooses its identifier; this fragment is passed as its
     * button listener. beginImport also calls it when there is no input at all.
     */
    public final void showFailedDialog() {
        int count = ShareFileManager.getInstance().countByResult(ImportResults.FAILED);
        TalrovelHelper.showImportErrorDialog(ImportResults.FAILED,
                getFragmentManager(), ImportImageFromImagePickerFragment.this, true, count);
    }

    public final void showFileSizeLimitDialog() {
        // The format arguments are, in order: size, size unit, file count, file unit, size, size
        // unit. mbSize therefore fills two placeholders in the message.
        final int mbSize = 10;
        int count = ShareFileManager.getInstance().countByResult(ImportResults.FILE_SIZE_LIMIT_OVER);

        DialogHelper.showConfirmDialog(getFragmentManager(), ImportImageFromImagePickerFragment.this, getString(R.string.title_confirm),
                String.format(getString(R.string.message_file_too_large), mbSize, getString(R.string.unit_mb), count, getString(R.string.unit_files), mbSize, getString(R.string.unit_mb)),
                getString(R.string.button_alert_ok), FILE_ADD_FAILURE_ERROR_DIALOG);
    }

    /**
     * Shown when no file supports the service; OK finishes.
     */
    public final void showNoFileToAddDialog() {
        DialogHelper.showConfirmDialog(getFragmentManager(), ImportImageFromImagePickerFragment.this, getString(R.string.title_confirm),
                getString(R.string.message_no_files_found), getString(R.string.button_alert_ok), DIALOG_NO_ADD_FILE);
    }

    /**
     * Shown when hasEnoughSpace fails; OK finishes without copying.
     */
    public final void showStorageNotEnoughDialog() {
        DialogHelper.showConfirmDialog(getFragmentManager(), ImportImageFromImagePickerFragment.this, getString(R.string.title_confirm),
                getString(R.string.message_storage_not_enough), getString(R.string.button_alert_ok), DIALOG_STORAGE_NOT_ENOUGH);
    }

    /**
     * The count is of files the given service does not support. Continue re-runs importFromPicker
     * with AppBean's current service type, not with this parameter.
     */
    public final void showCannotImportDialog(ServiceType serviceType) {
        int count = ShareFileManager.getInstance().getUnsupportedFilesCount(serviceType);
        DialogHelper.showConfirmDialogWithNegative(
                getFragmentManager(), ImportImageFromImagePickerFragment.this, getString(R.string.title_confirm),
                String.format(getString(R.string.message_service_unsupported_files_continue), count, getString(R.string.unit_files)),
                getString(R.string.button_continue), getString(R.string.button_cancel), DIALOG_CAN_NOT_IMPORT_ALL);
    }

    /**
     * Reached from the success step of handleResults. It copies directly only when every file
     * suits the service and otherwise asks first.
     */
    public final void importOrWarn(ServiceType serviceType) {
        if (ShareFileManager.getInstance().allFilesSupported(serviceType)) {
            importFromPicker(serviceType);
        } else {
            showCannotImportDialog(serviceType);
        }
    }

    /**
     * The checks run in this order: at least one supported file, the count limit, marking
     * unsupported files, then free space. The copy starts only if every check passes. Returning
     * without a dialog from the count-limit check leaves any feedback to TalrovelHelper.
     */
    public final void importFromPicker(final ServiceType serviceType) {
        // Captured by the completion lambda and later passed to updateImportState. For example,
        // with 3 supported files, 3 is checked against the count limit and then recorded.
        final int availableCount = shareFileManager.getSupportedFilesCount(serviceType);
        if (availableCount < 1) {
            showNoFileToAddDialog();
            return;
        }

        if (!TalrovelHelper.checkFileCountLimit(this, availableCount)) {
            return;
        }

        // Marking runs before the space check, so it has already taken effect if the storage
        // dialog is shown and the screen finishes.
        ShareFileManager.getInstance().markUnsupportedFiles(serviceType);

        // Free space is checked only against the supported files' paths, not against every picked
        // file.
        if (!TalrovelHelper.hasEnoughSpace(shareFileManager.getSupportedFilePaths(serviceType))) {
            showStorageNotEnoughDialog();
            return;
        }

        // Shown and dismissed through the activity's fragment manager, unlike the other dialogs
        // here, so the show and dismiss calls use the same manager.
        DialogHelper.showIndeterminateProgress(getActivity().getFragmentManager());
        importer.startCreateList(results -> {
            DialogHelper.dismissProgressDialog(getActivity().getFragmentManager());
            ShareFileManager.getInstance().updateImportState(availableCount);
            Intent intent = new Intent(ImportImageFromImagePickerFragment.this.getActivity(), TalrovelImportedFileListActivity.class);
            // CLEAR_TOP removes activities above an existing list screen in the task instead of
            // stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Closes this screen and resets ShareFileManager after the list activity has been
            // started.
            finish();
        });
    }

    /**
     * Receives the load task's per-item results, dismisses the spinner from startImport, stores
     * the list and starts the category chain.
     */
    public final CreateImportFileListTask.FileListCallback importListener = new CreateImportFileListTask.FileListCallback() {
        @Override
        public void onResult(ArrayList<ImportResults> results) {
            DialogHelper.dismissProgressDialog(getFragmentManager());
            importResults = results;
            handleResults();
        }
    };

    /**
     * Stops at the first entry that is not UNSUPPORTED_FILE. An empty list returns true, but
     * handleResults only calls this with a non-empty list.
     */
    public final boolean isAllUnsupported(ArrayList<ImportResults> importResult) {
        boolean allUnsupported = true;
        for (ImportResults result : importResult) {
            if (result != ImportResults.UNSUPPORTED_FILE) {
                allUnsupported = false;
                break;
            }
        }
        return allUnsupported;
    }

    @Override
    public void onPositiveClicked(String identifier) {

        AppLog.logInfo("ImportImageFromImagePickerFragment", "identifier : " + identifier);

        if (DIALOG_HAS_FILE_UNSUPPORTED_PRINT.equals(identifier) ||
                (FILE_ADD_FAILURE_ERROR_DIALOG.equals(identifier))) {
            // Empty means every warned category is gone and no SUCCESS remained. For example,
            // [FILE_SIZE_LIMIT_OVER] alone becomes empty after its dialog, so OK finishes.
            if (importResults.isEmpty()) {
                finish();
            } else {
                handleResults();
            }
        } else if ((DIALOG_NO_FILE_SUPPORTED_PRINT.equals(identifier)) ||
                (DIALOG_STORAGE_NOT_ENOUGH.equals(identifier)) ||
                (DIALOG_NO_ADD_FILE.equals(identifier)) ||
                (FILE_ADDED_ERROR.equals(identifier))) {
            finish();
        } else if (DIALOG_CAN_NOT_IMPORT_ALL.equals(identifier)) {
            importFromPicker(AppBean.getInstance().getServiceType());
        }
    }

    /**
     * Any negative button finishes, whichever dialog showed it, which cancels the rest of the
     * chain.
     */
    @Override
    public void onNegativeClicked(String identifier) {
        finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo("ImportImageFromImagePickerFragment", "ImportImageFromImagePickerFragment-CreateView");

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_import_image_from_image_picker, container, false);

        // Runs on every view creation, so recreating the view starts the import again.
        beginImport();

        return view;
    }
}
