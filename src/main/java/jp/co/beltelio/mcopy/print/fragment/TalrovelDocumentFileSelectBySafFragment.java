/*
 * Lets the user pick files in the system document picker and imports them. onCreate reads the
 * search type from the activity's intent and opens the picker. The picker's answer becomes a list
 * of URIs, and after a count check CreateImportFileListBySafTask builds import results into the
 * results field. processResults reports one problem kind per call by dialog, and the OK or show
 * buttons of several dialogs call it again for the next kind. A success starts
 * CopyImportFileListTask, after which the activity finishes and may open the imported-file list.
 * Cancelling the picker returns to the file-choice screen, and a saved flag stops a recreated
 * screen from opening a second picker while the first is still open.
 */
package jp.co.beltelio.mcopy.print.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.filetask.CopyImportFileListTask;
import app.filetask.CreateImportFileListBySafTask;
import app.filetask.CreateImportFileListTask;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;
import app.util.DialogHelper;
import app.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.app.ImportResults;
import jp.co.beltelio.mcopy.app.ShareFileManager;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelDocumentFileSelectBySafFragment extends TalrovelBaseFileSelectFragment
        implements BaseTalrovelDialogFragment.OnDialogButtonListener {
    public static final String TAG = AppLog.formatTag("TalrovelDocumentFileSelectBySafFragment");
    /**
     * Chooses the picker's MIME filter and the screen title. A value other than DOCUMENT or OTHER
     * leaves both unset.
     */
    public FileSearchType searchType;
    /**
     * processResults removes entries from this same list as each kind is reported, so the list
     * shrinks from one dialog round to the next. Null ends the screen.
     */
    public ArrayList<ImportResults> results;

    /**
     * Kept only so onDestroy can cancel it.
     */
    public CopyImportFileListTask checkTask;
    /** Whether the picker has answered; a screen recreated before that waits for its answer. */
    public boolean pickerAnswered = false;
    public CreateImportFileListBySafTask importTask;
    /**
     * The import task's callback stores the list and starts the first reporting round.
     */
    public final CreateImportFileListTask.FileListCallback importListener =
            new CreateImportFileListTask.FileListCallback() {
        @Override
        public void onResult(ArrayList<ImportResults> importResults) {
            results = importResults;
            processResults();
        }
    };

    /**
     * Runs the copy task on the thread pool with no parameters; the given listener decides what
     * happens when it answers.
     */
    public void startCheckTask(final CopyImportFileListTask.ImportCallback listener) {
        checkTask = new CopyImportFileListTask(listener);
        checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public final boolean hasNoInternetAccess(final ArrayList<ImportResults> results) {
        // A single NO_INTERNET_ACCESS entry is enough, however many successes the list also holds.
        if (results.contains(ImportResults.NO_INTERNET_ACCESS)) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean allUnsupported(final ArrayList<ImportResults> results) {
        // Returns false at the first entry of another kind, so [UNSUPPORTED_FILE, SUCCESS] gives
        // false. An empty list would give true, but processResults returns on an empty list before
        // calling this.
        for (final ImportResults result : results) {
            if (result != ImportResults.UNSUPPORTED_FILE) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getLogName() {
        return "TalrovelDocumentFileSelectBySafFragment";
    }


    /**
     * The branch is fixed when the listener is created, from the import folder's state before
     * CopyImportFileListTask runs. If the folder already has content, the activity only finishes;
     * if it is empty, TalrovelImportedFileListActivity is opened as well.
     */
    public final CopyImportFileListTask.ImportCallback createFinishListener() {
        if (!FileHelper.isDirectoryTreeEmpty(new File(AppBean.getInstance().getCurrentDir()))) {
            return new CopyImportFileListTask.ImportCallback() {
                @Override
                public void onResult(ArrayList<ImportResults> fileResults) {
                    DialogHelper.dismissProgressDialog(getFragmentManager());
                    getActivity().finish();
                }
            };
        } else {
            return new CopyImportFileListTask.ImportCallback() {
                @Override
                public void onResult(ArrayList<ImportResults> fileResults) {
                    DialogHelper.dismissProgressDialog(getFragmentManager());
                    getActivity().finish();
                    Intent intent = new Intent(getContext(), TalrovelImportedFileListActivity.class);
                    startActivity(intent);
                }
            };
        }
    }

    public final void openFileChoiceMode() {
        Intent intent = new Intent(getContext(), TalrovelFileChoiceModeActivity.class);
        getActivity().overridePendingTransition(R.anim.open_out, R.anim.close_in);
        startActivity(intent);
    }

    /**
     * Handles one result kind per call, in this priority order. The positive button of the
     * resulting dialog calls this again to handle what remains. Every entry of the kind is removed,
     * so each kind is reported once. Dialog counts come from ShareFileManager, not from this list.
     */
    public final void processResults() {

        AppLog.logInfo(TAG, "processImportResults");

        // A null list means there is nothing to report, so the screen ends at once.
        if (results == null) {
            getActivity().finish();
            return;
        }

        // An empty list means every kind has been handled; the call does nothing.
        if (results.isEmpty()) {
            return;
        }

        // NO_INTERNET_ACCESS is not removed, and the dialog's OK button finishes the activity
        // instead of calling back here.
        if (hasNoInternetAccess(results)) {
            showNoInternetDialog();
            return;
        }

        // Entries are kept here too; OK on DIALOG_NO_FILE_SUPPORTED_PRINT finishes the activity.
        if (allUnsupported(results)) {
            showNoSupportedFileDialog();
            return;
        }

        if (results.contains(ImportResults.DOWNLOAD_ERROR)) {
            // removeAll with a singleton drops every copy of the kind. For example,
            // [DOWNLOAD_ERROR, DOWNLOAD_ERROR, SUCCESS] becomes [SUCCESS], and OK on the dialog
            // calls processResults again to handle it.
            results.removeAll(Collections.singleton(ImportResults.DOWNLOAD_ERROR));
            showDownloadErrorDialog();
            return;
        }

        if (results.contains(ImportResults.UNSUPPORTED_FILE)) {
            // This dialog's show button continues with the remaining results, and its cancel
            // button leaves for the imported-file list.
            results.removeAll(Collections.singleton(ImportResults.UNSUPPORTED_FILE));
            showUnsupportedFileDialog();
            return;
        }

        if (results.contains(ImportResults.FILE_NAME_LIMIT_OVER)) {
            results.removeAll(Collections.singleton(ImportResults.FILE_NAME_LIMIT_OVER));
            showFileNameLimitDialog();
            return;
        }

        if (results.contains(ImportResults.FILE_SIZE_LIMIT_OVER)) {
            results.removeAll(Collections.singleton(ImportResults.FILE_SIZE_LIMIT_OVER));
            showFileSizeLimitDialog();
            return;
        }

        // FAILED comes before SUCCESS, so a list holding both reports the failure first and keeps
        // the successes.
        if (results.contains(ImportResults.FAILED)) {
            results.removeAll(Collections.singleton(ImportResults.FAILED));
            TalrovelHelper.showImportErrorDialog(ImportResults.FAILED,
                    getFragmentManager(),
                    this,
                    true,
                    ShareFileManager.getInstance().countByResult(ImportResults.FAILED));
        } else if (results.contains(ImportResults.SUCCESS)) {
            // remove() drops only the first SUCCESS, unlike the removeAll calls above; one success
            // is enough to start the copy. For example, [SUCCESS, SUCCESS] becomes [SUCCESS].
            results.remove(ImportResults.SUCCESS);
            startCheckTask(createFinishListener());
        }
    }

    public void openDocumentPicker() {
        // "android.intent.action.OPEN_DOCUMENT" is the intent to choose a file via the system's file
        // browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // allow multiple selection
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // Filter to only show results that can be "opened", such as a file (as opposed to a list of
        // contacts
        // or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Restrict the MIME types according to the search type
        if (searchType.equals(FileSearchType.DOCUMENT)) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, Constant.MIME_TYPE_SET.toArray(new String[0]));
        } else if (searchType.equals(FileSearchType.OTHER)) {
            // OTHER shows only TIFF images in the picker.
            intent.setType("image/tiff");
        }
        // Request code 9000 identifies this picker's answer in onActivityResult.
        startActivityForResult(intent, 9000);
    }

    public final void showNoSupportedFileDialog() {
        // OK on this dialog finishes the activity.
        DialogHelper.showConfirmDialog(getFragmentManager(),
                this,
                getString(R.string.confirm_caption),
                getString(R.string.all_file_unsupported),
                getString(R.string.ok_button),
                "DIALOG_NO_FILE_SUPPORTED_PRINT");
    }

    public final void showFileNameLimitDialog() {
        int count = ShareFileManager.getInstance()
                .countByResult(ImportResults.FILE_NAME_LIMIT_OVER);
        // Its OK button goes to the FILE_ADD_FAILURE_ERROR_DIALOG handler, which continues with
        // what remains or finishes.
        DialogHelper.showConfirmDialog(getFragmentManager(),
                this,
                getString(R.string.confirm_caption),
                String.format(
                        getString(R.string.dialog_add_failure_file_name_limit),
                        count,
                        getString(R.string.file_unit)),
                getString(R.string.ok_button),
                "FILE_ADD_FAILURE_ERROR_DIALOG");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        AppLog.logInfo(TAG,
                "TalrovelDocumentFileSelectBySafFragment-onActivityResult requestCode=>"
                        + requestCode + " resultCode=> " + resultCode);

        if (requestCode == 9000) {
            // Any answer from the picker, including a cancel, sets the flag, so a later state save
            // records that the picker has closed.
            pickerAnswered = true;
        }
        if (requestCode == 9000 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
            // A cancelled pick closes this screen and opens the file-choice screen in its place.
            openFileChoiceMode();
        }

        if ((requestCode == 9000) && resultCode == Activity.RESULT_OK) {

            final ArrayList<Uri> uris = new ArrayList<>();
            // A single pick arrives through getData(); several picks arrive as ClipData items
            // while getData() is null.
            if (resultData.getData() != null) {
                uris.add(resultData.getData());
            } else {
                final ClipData clipData = resultData.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    final ClipData.Item item = clipData.getItemAt(i);
                    uris.add(item.getUri());
                }
            }

            // The import starts only when checkFileCountLimit accepts uris.size() files.
            if (TalrovelHelper.checkFileCountLimit(this, uris.size())) {
                showProgressDialog();
                // Only the listener and the URIs are passed; the result reaches processResults
                // through importListener.
                importTask = new CreateImportFileListBySafTask(null,
                        importListener,
                        uris,
                        null,
                        null);
                importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            DialogHelper.dismissForciblyDialog(getFragmentManager());
        }

        searchType = (FileSearchType) this.getActivity().getIntent().
                getSerializableExtra("FILE_SEARCH_TYPE");
        // On recreation with saved state the picker started before is still open until it answers.
        if (savedInstanceState == null || savedInstanceState.getBoolean("PICKER_ANSWERED")) {
            // For example, a first start has no bundle, so the picker opens. A screen recreated
            // while the picker is still open saved false and does not reopen it. A screen
            // recreated after an answer saved true and opens a new picker.
            openDocumentPicker();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the flag that onCreate reads after recreation.
        outState.putBoolean("PICKER_ANSWERED", pickerAnswered);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelDocumentFileSelectBySafFragment-CreateView");
        rootView = inflater.inflate(R.layout.talrovel_document_file_select_layout, container, false);

        // Uses the same search type as the picker's filter, so the title matches what was offered.
        if (searchType.equals(FileSearchType.DOCUMENT)) {
            getActivity().setTitle(R.string.document_select);
        } else if (searchType.equals(FileSearchType.OTHER)) {
            getActivity().setTitle(R.string.other_select);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (importTask != null) {
            AppLog.logInfo(TAG, "call mCreateImportList cancel.");
            // cancel(false) does not interrupt a task that is already running; clearing the field
            // makes a second pass through onDestroy do nothing.
            importTask.cancel(false);
            importTask = null;
        }
        if (checkTask != null) {
            checkTask.cancel(false);
            checkTask = null;
        }
    }

    @Override
    public void onNegativeClicked(String dialogId) {
        // Cancel on the unsupported-file dialog skips the remaining results and opens the
        // imported-file list.
        if ("DIALOG_HAS_FILE_UNSUPPORTED_PRINT".equals(dialogId)) {
            getActivity().finish();

            Intent intent = new Intent(getContext(), TalrovelImportedFileListActivity.class);
            getActivity().overridePendingTransition(R.anim.open_out, R.anim.close_in);
            startActivity(intent);
        }
    }

    @Override
    public void onPositiveClicked(String dialogId) {
        AppLog.logInfo(TAG, "identifier : " + dialogId);

        // Both branches dismiss the progress dialog and finish. Only an empty import folder,
        // checked at click time, also opens the imported-file list, as createFinishListener does.
        if ("FILE_ADDED_ERROR".equals(dialogId)) {
            if (!FileHelper.isDirectoryTreeEmpty(new File(AppBean.getInstance().getCurrentDir()))) {
                DialogHelper.dismissProgressDialog(getFragmentManager());
                getActivity().finish();
            } else {
                DialogHelper.dismissProgressDialog(getFragmentManager());
                getActivity().finish();
                startActivity(new Intent(getContext(), TalrovelImportedFileListActivity.class));
            }
        }

        if ("DIALOG_HAS_FILE_UNSUPPORTED_PRINT".equals(dialogId)) {
            // Exist available files
            if (!results.isEmpty()) {
                processResults();
            }
        } else if ("DIALOG_NO_FILE_SUPPORTED_PRINT".equals(dialogId) ||
                "DIALOG_NO_INTERNET_ACCESS".equals(dialogId)) {
            // These two dialogs end the flow with no further reporting round.
            getActivity().finish();
        } else if ("FILE_ADD_FAILURE_ERROR_DIALOG".equals(dialogId)) {
            // Shared by the download, name-limit and size-limit dialogs. For example,
            // [FILE_SIZE_LIMIT_OVER, SUCCESS] becomes [SUCCESS] before this dialog is shown; OK
            // then calls processResults, and SUCCESS starts the copy.
            if (results == null) {
                getActivity().finish();
                return;
            } else if (!results.isEmpty()) {
                processResults();
            } else {
                getActivity().finish();
            }
        }
    }

    public final void showFileSizeLimitDialog() {
        int count = ShareFileManager.getInstance()
                .countByResult(ImportResults.FILE_SIZE_LIMIT_OVER);
        // The format gets six arguments in order: 10, the function name, the count, the file unit,
        // then 10 and the function name again.
        DialogHelper.showConfirmDialog(getFragmentManager(),
                this,
                getString(R.string.confirm_caption),
                String.format(
                        getString(R.string.dialog_add_failure_file_size_limit),
                        10,
                        getString(R.string.print_function_name),
                        count,
                        getString(R.string.file_unit),
                        10,
                        getString(R.string.print_function_name)),
                getString(R.string.ok_button),
                "FILE_ADD_FAILURE_ERROR_DIALOG");
    }

    public final void showDownloadErrorDialog() {
        int count = ShareFileManager.getInstance()
                .countByResult(ImportResults.DOWNLOAD_ERROR);
        // The count is ShareFileManager's tally of DOWNLOAD_ERROR, taken after processResults has
        // already removed those entries from the list.
        DialogHelper.showConfirmDialog(getFragmentManager(),
                this,
                getString(R.string.confirm_caption),
                String.format(
                        getString(R.string.dialog_add_failure_unsupported_file),
                        count,
                        getString(R.string.file_unit)),
                getString(R.string.ok_button),
                "FILE_ADD_FAILURE_ERROR_DIALOG");
    }

    public final void showUnsupportedFileDialog() {
        int count = ShareFileManager.getInstance()
                .countByResult(ImportResults.UNSUPPORTED_FILE);
        // Two buttons: show (positive) continues in onPositiveClicked, and cancel (negative) opens
        // the imported-file list in onNegativeClicked.
        DialogHelper.showConfirmDialogWithNegative(getFragmentManager(),
                this,
                getString(R.string.confirm_caption),
                String.format(
                        getString(R.string.has_file_unsupported_printing),
                        count,
                        getString(R.string.file_unit)),
                getString(R.string.show_button),
                getString(R.string.cancel_button),
                "DIALOG_HAS_FILE_UNSUPPORTED_PRINT");
    }

    public final void showNoInternetDialog() {
        // Its OK button finishes the activity.
        DialogHelper.showConfirmDialog(getFragmentManager(),
                this,
                getString(R.string.confirm_caption),
                getString(R.string.no_internet_exists),
                getString(R.string.ok_button),
                "DIALOG_NO_INTERNET_ACCESS");
    }

    public final void showProgressDialog() {
        AppLog.logInfo(TAG, "showProgressDialog");
        // Shown while the import runs; in this class it is dismissed by createFinishListener's
        // callbacks and the FILE_ADDED_ERROR handler.
        DialogHelper.showIndeterminateProgress(getFragmentManager());
    }
}
