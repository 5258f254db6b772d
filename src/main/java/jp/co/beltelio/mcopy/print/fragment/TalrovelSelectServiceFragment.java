/*
 * Lets the user choose one of three print services for the files held by the shared file manager,
 * then imports the files that service supports and opens the imported-file list. Each resume
 * enables a service tile only when that service has at least one supported file, and may show a
 * store-rating dialog. Choosing a tile stores the service type in AppBean. If some files are
 * unsupported, a confirm dialog appears first, and its positive button comes back through
 * onPositiveClicked to the same import. The import checks the file-count limit and free space,
 * then starts a copy task whose callback closes the progress dialog and replaces this screen with
 * the list activity.
 */
package jp.co.beltelio.mcopy.print.fragment;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.file.DocumentFileOperator;
import app.filetask.CopyImportFileListTask;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;
import app.util.DialogHelper;

import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ImportResults;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.app.ShareFileManager;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelSelectServiceFragment extends TalrovelBaseFragment implements View.OnClickListener,
        BaseTalrovelDialogFragment.OnDialogButtonListener {

    public static final String TAG = AppLog.formatTag("TalrovelSelectFileTypeFragment");

    /**
     * The three tiles are assigned in onCreateView, and updateServiceLayouts uses them without a
     * null check, so the view must exist before onResume runs.
     */
    public RelativeLayout photoPrintLayout;
    public RelativeLayout plainPaperPrintLayout;
    public RelativeLayout postcardPrintLayout;

    public final ShareFileManager shareFileManager = ShareFileManager.getInstance();

    /**
     * Runs the import list task started in importFilesOfType; onDestroy cancels that task.
     */
    public final DocumentFileOperator fileImporter = new DocumentFileOperator();

    /**
     * Decides whether onResume shows the rating dialog; onStart sets it back to true and
     * onApplicationResume clears it on resumes after the first.
     */
    public boolean showRateDialog = true;
    /**
     * Stays true until the first onResume finishes, so onApplicationResume leaves showRateDialog
     * alone during that first resume.
     */
    public boolean firstResume = true;

    @Override
    public void onPositiveClicked(String identifier) {
        AppLog.logInfo(TAG, "identifier : " + identifier);
        // The continue button of the unsupported-files dialog; the dialog callback carries only
        // the identifier, so the service type is read back from AppBean, where onServiceSelected
        // stored it.
        if ("DIALOG_CAN_NOT_IMPORT_ALL".equals(identifier)) {
            importFilesOfType(AppBean.getInstance().getServiceType());
        } else if ("DIALOG_STORAGE_NOT_ENOUGH".equals(identifier)) {
            // When storage is short, the shared files are reset, the activity is finished and its
            // task is moved to the back.
            ShareFileManager.getInstance().reset();
            getActivity().finish();
            getActivity().moveTaskToBack(true);
        }
    }

    /**
     * Cancel on either dialog does nothing, which leaves the user on this screen.
     */
    @Override
    public void onNegativeClicked(String identifier) {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onApplicationResume() {
        // Once the first onResume has cleared firstResume, each later resume event turns the
        // rating dialog off.
        if (!firstResume) {
            showRateDialog = false;
        }
    }

    @Override
    public void onClick(View v) {
        final ServiceType type;

        // Maps a tile's id to its service; clicks from any other view return without selecting
        // anything.
        switch (v.getId()) {
            case R.id.service_photo_print_layout:
                type = ServiceType.PHOTO_PRINT;
                break;
            case R.id.service_plain_paper_print_layout:
                type = ServiceType.PLAIN_PAPER_PRINT;
                break;
            case R.id.service_postcard_print_layout:
                type = ServiceType.POSTCARD_PRINT;
                break;
            default:
                return;
        }
        onServiceSelected(type);

    }

    public final void onServiceSelected(ServiceType serviceType) {
        AppBean.getInstance().setServiceType(serviceType);
        // If every file suits the service, the import starts at once; otherwise the user must
        // confirm skipping the rest.
        if (ShareFileManager.getInstance().allFilesSupported(serviceType)) {
            importFilesOfType(serviceType);
        } else {
            final int unsupportedFileCount = ShareFileManager
                    .getInstance()
                    .getUnsupportedFilesCount(serviceType);
            // For example, 2 unsupported files produce the continue prompt formatted with the
            // count 2 and the files unit string.
            final String message = String.format(getString(R.string.message_service_unsupported_files_continue),
                    unsupportedFileCount,
                    getString(R.string.unit_files));
            DialogHelper.showConfirmDialogWithNegative(
                    getFragmentManager(),
                    this,
                    getString(R.string.title_confirm),
                    message,
                    getString(R.string.button_continue),
                    getString(R.string.button_cancel),
                    "DIALOG_CAN_NOT_IMPORT_ALL");
        }
    }

    public final void importFilesOfType(ServiceType serviceType) {

        // Captured before the unsupported files are marked, and handed to updateImportState once
        // the task finishes.
        final int supportFileCount = shareFileManager.getSupportedFilesCount(serviceType);
        // The helper receives this fragment; a false result stops the import here.
        if (!TalrovelHelper.checkFileCountLimit(this,supportFileCount)) {
            return;
        }

        // Unsupported files are marked before the space check, so they stay marked even when the
        // import stops for lack of space.
        ShareFileManager.getInstance().markUnsupportedFiles(serviceType);
        // Free space is checked only against the supported file paths.
        if (!TalrovelHelper.hasEnoughSpace(shareFileManager.getSupportedFilePaths(serviceType))) {
            DialogHelper.showConfirmDialog(
                    getFragmentManager(),
                    this,
                    getString(R.string.title_confirm),
                    getString(R.string.message_storage_not_enough),
                    getString(R.string.button_alert_ok),
                    "DIALOG_STORAGE_NOT_ENOUGH");
            return;
        }

        // Shown before the task starts and dismissed only inside its callback.
        DialogHelper.showIndeterminateProgress(getActivity().getFragmentManager());
        fileImporter.startCreateList(new CopyImportFileListTask.ImportCallback() {
            @Override
            public void onResult(ArrayList<ImportResults> resultList) {
                DialogHelper.dismissProgressDialog(getActivity().getFragmentManager());
                ShareFileManager.getInstance().updateImportState(supportFileCount);

                Intent intent = new Intent(getActivity(), TalrovelImportedFileListActivity.class);
                // The list activity starts with NEW_TASK and CLEAR_TOP, then the hosting activity
                // finishes with a slide-left transition.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.anim_slide_in_right,
                        R.anim.anim_slide_out_left);
            }
        });
    }

    @Override
    public String getLogName() {
        return "TalrovelSelectFileTypeFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelSelectFileTypeFragment-CreateView");

        View view = inflater.inflate(R.layout.fragment_talrovel_select_service, container, false);

        photoPrintLayout = (RelativeLayout) view.findViewById(R.id.service_photo_print_layout);
        plainPaperPrintLayout = (RelativeLayout) view
                .findViewById(R.id.service_plain_paper_print_layout);
        postcardPrintLayout = (RelativeLayout) view.findViewById(R.id.service_postcard_print_layout);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelSelectFileTypeFragment-onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The import list task is cancelled only after super.onDestroy has run.
        fileImporter.cancelCreateListTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tiles are refreshed on every resume. firstResume is cleared last, so onApplicationResume
        // treats only later resumes as repeats.
        updateServiceLayouts();
        if (showRateDialog) {
            showRateAppDialog();
        }
        firstResume = false;
    }

    public final void updateServiceLayouts() {
        // A service tile is enabled when its supported count is above zero; for example, 0 photo
        // files leaves the photo tile dimmed and unclickable.
        final boolean photoEnabled =
                shareFileManager.getSupportedFilesCount(ServiceType.PHOTO_PRINT) > 0;
        setServiceLayoutEnabled(photoPrintLayout, photoEnabled);
        final boolean plainPaperEnabled =
                shareFileManager.getSupportedFilesCount(ServiceType.PLAIN_PAPER_PRINT) > 0;
        setServiceLayoutEnabled(plainPaperPrintLayout, plainPaperEnabled);
        final boolean postCardEnabled =
                shareFileManager.getSupportedFilesCount(ServiceType.POSTCARD_PRINT) > 0;
        setServiceLayoutEnabled(postcardPrintLayout, postCardEnabled);
    }

    public final void setServiceLayoutEnabled(RelativeLayout layout, boolean enabled) {
        // The click listener is attached even to disabled tiles; setEnabled(false) and
        // setClickable(false) block their clicks, and alpha 0.5 dims them.
        layout.setOnClickListener(this);
        layout.setEnabled(enabled);
        layout.setClickable(enabled);
        layout.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public final void showRateAppDialog() {
        // Uses the identifier ALERT_DIALOG, which onPositiveClicked matches to neither of its
        // branches.
        DialogHelper.showGuideDialog(
                getFragmentManager(),
                this,
                getString(R.string.title_store_rating),
                getString(R.string.store_rating_message),
                getString(R.string.button_rate_app),
                "https://play.google.com/store/apps/details?id=com.example.mcopy",
                getString(R.string.button_alert_ok),
                "ALERT_DIALOG");
    }

    @Override
    public void onStart() {
        // Every start turns the rate dialog on again, before super.onStart registers the observer
        // whose resume event clears it after the first onResume.
        showRateDialog = true;
        super.onStart();
    }
}
