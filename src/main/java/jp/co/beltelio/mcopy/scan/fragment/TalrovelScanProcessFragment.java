/*
 * Runs the phone side of a scan-receive session. On creation it makes a random connection number
 * and starts DFEConnectionService, handing it a Messenger around its own handler. Service messages
 * come back through FragmentHandler into dispatchMessage, which moves uiState from
 * connection-number confirmation to save-file confirmation to a progress view. On success, cancel
 * or error it leaves for the file list, the cancel screen or the error-detail screen. Message
 * handling fills totalFileCount, sendCount and downloadSize, which the view methods read. Confirm
 * dialogs call back with string tags that pause, resume or cancel the service.
 */
package jp.co.beltelio.mcopy.scan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.PrintSettings;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;
import app.util.DialogHelper;

import java.lang.ref.WeakReference;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant.TalrovelErrorType;
import jp.co.beltelio.mcopy.app.DFEServiceMessageType;
import jp.co.beltelio.mcopy.app.HelpType;
import jp.co.beltelio.mcopy.common.activities.TalrovelProcessCancelActivity;
import jp.co.beltelio.mcopy.dfe.DFEConnectionService;
import jp.co.beltelio.mcopy.error.activities.TalrovelErrorDetailActivity;
import jp.co.beltelio.mcopy.help.activities.TalrovelShowHowToUseActivity;
import jp.co.beltelio.mcopy.scan.activities.TalrovelScanFileListActivity;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelScanProcessFragment extends TalrovelBaseFragment implements BaseTalrovelDialogFragment.OnDialogButtonListener {
    public static final String TAG = AppLog.formatTag("TalrovelScanProcessFragment");

    /**
     * Picks the layout in onCreateView, the menu in getMenuResource and the error type for
     * service-stopped errors. onCreate may start it at IN_PROGRESS instead.
     */
    public UIState uiState = UIState.CONFIRM_CONNECTION_NUMBER;
    /**
     * Set in onCreate, sent to the service as BUNDLE_KEY_CONNECTION_CONFIRM_NUMBER, and shown on
     * the connection-number screen.
     */
    public String connectionNumber;
    /**
     * Set from arg1 of FINISH_FILE_LIST_DOWNLOAD and used as the progress bar maximum; sendCount
     * below comes from arg1 of each UPDATE_SEND_COUNT.
     */
    public int totalFileCount = 0;
    public int sendCount = 0;
    /**
     * Filled from the message bundle and placed between the total-size label and its suffix. The
     * progress view reads it only when AppBean is not in the waiting state.
     */
    public String downloadSize;
    /**
     * Null until showProgressView runs. updateSendProgress uses it, so a send-count message must
     * come after the progress view is built.
     */
    public ProgressBar progressBar;
    /**
     * Set in onPositiveClicked just before cancelling the service, so it is ready when
     * RESULT_CANCEL arrives and startCancelActivity passes it on. It stays null if the cancel did
     * not come from one of these dialogs.
     */
    public String cancelMessage;
    /**
     * True from startConnectionService until a success, cancel or error message arrives; read
     * through isConnecting.
     */
    public boolean connecting = false;
    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that builds the fragment. It is wrapped in a Messenger in startConnectionService, the
     * only channel the service is given for replies.
     */
    public final Handler messageHandler = new FragmentHandler(this);
    /**
     * Kept so replaceContentView can inflate later layouts after onCreateView has returned.
     */
    public LayoutInflater layoutInflater;
    public View contentView;

    /**
     * Holds the fragment only weakly, so messages still queued from the service do not keep a
     * destroyed fragment alive. Messages that arrive after the fragment is detached or collected
     * are dropped.
     */
    public static class FragmentHandler extends Handler {
        public final WeakReference<TalrovelScanProcessFragment> fragmentRef;

        public FragmentHandler(TalrovelScanProcessFragment fragment) {
            fragmentRef = new WeakReference<TalrovelScanProcessFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TalrovelScanProcessFragment fragment = fragmentRef.get();
            // Skips messages once the fragment is detached, because every handler path calls
            // getActivity().
            if (fragment != null && fragment.isAdded()) {
                fragment.dispatchMessage(msg);
            }
        }
    }

    /**
     * The three screens, in the order a session moves through them.
     */
    public enum UIState {
        CONFIRM_CONNECTION_NUMBER, CONFIRM_SAVE_FILE, IN_PROGRESS
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If AppBean already reports the waiting state, the connection-number screen is skipped
        // and the progress view is shown at once.
        if (AppBean.getInstance().isStateWaiting()) {
            uiState = UIState.IN_PROGRESS;
        }
        // A new number is made on every onCreate, and the service is started again with it.
        connectionNumber = TalrovelHelper.generateRandomDigits();
        AppLog.logDebug(TAG, "get confirm connection number");
        startConnectionService();
    }

    /**
     * Posts to the current thread's looper and waits 500 ms before opening the file list. The
     * Runnable holds the fragment for that time, so launchFileList checks isAdded again.
     */
    public final void scheduleFileListLaunch() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TalrovelScanProcessFragment.launchFileList(TalrovelScanProcessFragment.this);
            }
        }, 500);
    }

    public static void launchFileList(TalrovelScanProcessFragment fragment) {
        // The screen may have been left during the delay.
        if (fragment.isAdded()) {
            fragment.startFileListActivity();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelScanProcessFragment-CreateView");
        // Paired with end() in onDestroy.
        AppBean.getProcessTracker().begin();
        layoutInflater = inflater;
        // Only the connection layout is inflated against the container. When uiState is already
        // CONFIRM_SAVE_FILE or IN_PROGRESS, the show methods skip replaceContentView because the
        // state already matches, and they only fill the freshly inflated view.
        if (uiState == UIState.CONFIRM_CONNECTION_NUMBER) {
            contentView = inflater.inflate(R.layout.fragment_talrovel_scan_connection_number, container, false);
            updateConnectionView();
        } else if (uiState == UIState.CONFIRM_SAVE_FILE) {
            contentView = layoutInflater.inflate(R.layout.fragment_talrovel_scan_save_file, null, false);
            showSaveFileView();
        } else if (uiState == UIState.IN_PROGRESS) {
            contentView = layoutInflater.inflate(R.layout.fragment_talrovel_scan_progress, null, false);
            showProgressView();
        }
        return contentView;
    }

    @Override
    public void onDestroy() {
        AppBean.getProcessTracker().end();
        super.onDestroy();
    }

    /**
     * The connection screen has its own menu; the save-file and progress screens share one. The
     * show methods call invalidateOptionsMenu so the menu is rebuilt after uiState changes.
     */
    public int getMenuResource() {
        if (this.uiState == UIState.CONFIRM_CONNECTION_NUMBER) {
            return R.menu.talrovel_menu_scan_connection;
        } else {
            return R.menu.talrovel_menu_scan_process;
        }
    }

    public final void updateConnectionView() {
        getActivity().setTitle(R.string.title_connection_number);
        ((TextView) contentView.findViewById(R.id.connection_number_text)).setText(connectionNumber);
    }

    /**
     * On the first move into this state the view is swapped. When called from onCreateView, the
     * view that was just inflated is reused.
     */
    public final void showSaveFileView() {
        if (uiState != UIState.CONFIRM_SAVE_FILE) {
            uiState = UIState.CONFIRM_SAVE_FILE;
            replaceContentView(R.layout.fragment_talrovel_scan_save_file);
        }
        getActivity().setTitle(R.string.title_scan_save_files);
        getActivity().invalidateOptionsMenu();
    }

    public final void showProgressView() {
        if (uiState != UIState.IN_PROGRESS) {
            uiState = UIState.IN_PROGRESS;
            replaceContentView(R.layout.fragment_talrovel_scan_progress);
        }
        TextView titleView = (TextView) contentView.findViewById(R.id.scan_progress_title);
        TextView detailView = (TextView) contentView.findViewById(R.id.scan_progress_detail);
        TextView progressCountView = (TextView) contentView.findViewById(R.id.scan_progress_count);
        // Looked up again on each call, because replaceContentView may have put in a new view
        // tree.
        progressBar = (ProgressBar) contentView.findViewById(R.id.scan_progress_bar);

        String progressCount = "";
        // While waiting, the detail and count texts are blank. Otherwise, for totalFileCount 3 and
        // downloadSize "1.2", the detail reads "   <files label>   3   <files unit>" on one line
        // and "<total size label>1.2<suffix>" on the next.
        if (AppBean.getInstance().isStateWaiting()) {
            getActivity().setTitle(R.string.title_scan_waiting);
            titleView.setText(getText(R.string.scan_waiting_text));
            detailView.setText("");
        } else {
            getActivity().setTitle(R.string.title_scan_receiving);
            titleView.setText(getText(R.string.scan_receiving_text));
            StringBuilder detailBuilder = new StringBuilder();
            detailBuilder.append("   ").append(getText(R.string.label_files)).append("   ").append(totalFileCount)
                    .append("   ").append(getText(R.string.unit_files)).append("\n");
            detailBuilder.append(getString(R.string.label_total_size)).append(downloadSize)
                    .append(getString(R.string.label_total_size_suffix));
            detailView.setText(detailBuilder.toString());
            progressCount = String.valueOf(sendCount);
        }
        progressCountView.setText(progressCount);
        // The bar shows sendCount out of totalFileCount; with 2 of 5 received it is at two fifths.
        progressBar.setProgress(sendCount);
        progressBar.setMax(totalFileCount);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Swaps views directly under the activity's android.R.id.content root rather than through the
     * fragment container. contentView then points at the new tree, so later findViewById calls
     * search it. onCreateView must have run first so layoutInflater is set.
     */
    public final void replaceContentView(int layoutID) {
        ViewGroup contentRoot = (ViewGroup) getActivity().getWindow().getDecorView()
                .findViewById(android.R.id.content);
        contentRoot.removeView(contentView);

        contentView = layoutInflater.inflate(layoutID, null, false);
        contentRoot.addView(contentView);
    }

    /**
     * The bar moves on every count message, but the count text changes only once AppBean reports
     * the done state.
     */
    public final void updateSendProgress(Message msg) {
        sendCount = msg.arg1;
        progressBar.setProgress(sendCount);
        if (AppBean.getInstance().isStateDone()) {
            TextView progressCountView = (TextView) contentView.findViewById(R.id.scan_progress_count);
            progressCountView.setText(String.valueOf(sendCount));
        }
    }

    /**
     * msg.obj must be a DFEServiceMessageType or the cast fails. Any type not handled here is
     * treated as an error. On RESULT_SUCCESS the file list is only scheduled, so connecting turns
     * false before it opens.
     */
    public void dispatchMessage(Message msg) {
        AppLog.logDebug(TAG, "msg=>" + msg.obj);
        DFEServiceMessageType state = (DFEServiceMessageType) msg.obj;
        if (state == DFEServiceMessageType.RESULT_CANCEL) {
            connecting = false;
            startCancelActivity();
        } else if (state == DFEServiceMessageType.UPDATE_SEND_COUNT) {
            updateSendProgress(msg);
        } else if (state == DFEServiceMessageType.RESULT_SUCCESS) {
            scheduleFileListLaunch();
            connecting = false;
        } else if (state == DFEServiceMessageType.FINISH_KEY_EXCHANGE) {
            showSaveFileView();
        } else if (state == DFEServiceMessageType.FINISH_FILE_LIST_DOWNLOAD) {
            // arg1 carries the file count and the bundle carries the size, both read before the
            // progress view is drawn.
            totalFileCount = msg.arg1;
            downloadSize = msg.getData().getString("BUNDLE_KEY_DOWNLOAD_FILE_SIZE");
            showProgressView();
        } else {
            connecting = false;
            showServiceError(state);
        }
    }

    public final void showServiceError(DFEServiceMessageType state) {
        // An unready SD card overrides the reported state: the unplug error is shown whatever the
        // service sent.
        if (!TalrovelHelper.isSdCardReady()) {
            PrintSettings.setLastError(TalrovelErrorType.SDCARD_ERR_UNPLUG);
            Intent errorIntent = new Intent(getActivity(), TalrovelErrorDetailActivity.class);
            startActivity(errorIntent);
            getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            return;
        }
        TalrovelErrorType error = null;
        switch (state) {
        case OUT_OF_DISC_SPACE_ERROR:
            error = TalrovelErrorType.SCAN_ERR_DEVICE_HAS_NOT_ENOUGH;
            break;
        case OTHER_ERROR:
            error = TalrovelErrorType.SCAN_ERR_SYSTEM_OTHER;
            break;
        case MEMORY_ACCESS_ERROR:
            // Memory-access and polling-timeout errors depend on the screen. Still on the
            // connection number, they map to the confirm-PIN service-stopped error; on the
            // save-file or progress screen, to the get-file one.
            if (uiState == UIState.CONFIRM_CONNECTION_NUMBER) {
                error = TalrovelErrorType.SCAN_ERR_CONFIRM_PIN_DFE_SERVICE_STOPPED;
            } else {
                error = TalrovelErrorType.SCAN_ERR_GET_FILE_DFE_SERVICE_STOPPED;
            }
            break;
        case POLLING_TIMEOUT_ERROR:
            if (uiState == UIState.CONFIRM_CONNECTION_NUMBER) {
                error = TalrovelErrorType.SCAN_ERR_CONFIRM_PIN_DFE_SERVICE_STOPPED;
            } else {
                error = TalrovelErrorType.SCAN_ERR_GET_FILE_DFE_SERVICE_STOPPED;
            }
            break;
        case RECEIVE_FILE_CORRUPTED:
            error = TalrovelErrorType.SCAN_ERR_SYSTEM_RECEIVE_FILE_CORRUPTED;
            break;
        case FILE_COPY_ERROR:
            error = TalrovelErrorType.SCAN_ERR_SYSTEM_FILE_COPY;
            break;
        case TMP_FILE_DELETE_ERROR:
            error = TalrovelErrorType.SCAN_ERR_SYSTEM_TMP_FILE_DELETE;
            break;
        case TMP_FILE_CREATE_ERROR:
            error = TalrovelErrorType.SCAN_ERR_SYSTEM_TMP_FILE_CREATE;
            break;
        case DECRYPT_ERROR:
            error = TalrovelErrorType.SCAN_ERR_SYSTEM_DECRYPT;
            break;
        case ENCRYPT_ERROR:
            error = TalrovelErrorType.SCAN_ERR_SYSTEM_ENCRYPT;
            break;
        case ERROR_DOCUMENT_NOT_EXISTS:
            error = TalrovelErrorType.SCAN_ERR_SYSTEM_DOCUMENT_NOT_EXISTS;
            break;
        case REQUEST_WIFI_NETWORK_FAILED:
            error = TalrovelErrorType.SCAN_ERR_SYSTEM_REQUEST_NETWORK;
            break;
        // Unmapped states are only logged. No screen opens, though connecting was already cleared
        // by dispatchMessage.
        default:
            AppLog.logError(TAG, "unkown DFEServiceMessageType : " + state);
            break;
        }
        if (error != null) {
            // Stored as the last error before the detail screen opens.
            PrintSettings.setLastError(error);
            Intent errorIntent = new Intent(getActivity(), TalrovelErrorDetailActivity.class);
            startActivity(errorIntent);
            getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        }
    }

    @Override
    public void onPositiveClicked(String tag) {
        // showCancelConfirmDialog paused the transfer, so after cancel() the transfer is also
        // resumed; the service then reports RESULT_CANCEL, which opens the cancel screen with
        // cancelMessage.
        if ("CANCEL_DIALOG_IDENTIFIER".equals(tag)) {
            cancelMessage = getString(R.string.scan_receive_cancelled);
            DFEConnectionService.cancel();
            DFEConnectionService.resumeTransfer();
            return;
        }

        // Nothing was paused for the connection-cancel dialog, so only cancel() is needed.
        if ("CONNECTION_CONFIRM_CANCEL_DIALOG_IDENTIFIER".equals(tag)) {
            cancelMessage = getString(R.string.scan_connection_cancelled);
            DFEConnectionService.cancel();
            return;
        }
        // Both of these tags close the host activity.
        if ("ERROR_DIALOG_IDENTIFIER".equals(tag) || "CONNECTION_DIALOG_IDENTIFIER".equals(tag)) {
            getActivity().finish();
        }
    }

    @Override
    public void onNegativeClicked(String tag) {
        // "Keep scanning" undoes the pause from showCancelConfirmDialog. "Keep connecting" needs
        // no action because nothing was paused.
        if ("CANCEL_DIALOG_IDENTIFIER".equals(tag)) {
            DFEConnectionService.resumeTransfer();
            return;
        }
        if ("CONNECTION_CONFIRM_CANCEL_DIALOG_IDENTIFIER".equals(tag)) {
            return;
        }
        // The negative button of the connection dialog opens the Wi-Fi help.
        if ("CONNECTION_DIALOG_IDENTIFIER".equals(tag)) {
            startHowToUseActivity();
        }
    }

    /**
     * Asks the help screen to open without the slide animation, then finishes the host so Back
     * does not return here.
     */
    public final void startHowToUseActivity() {
        Intent intent = new Intent(getActivity().getApplicationContext(), TalrovelShowHowToUseActivity.class);
        intent.putExtra("HELP_TYPE", HelpType.WIFI_HELP);
        intent.putExtra("INTENT_KEY_SLIDE_ANIMATION_DISABLE", true);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    public final void startFileListActivity() {
        Intent scanFileListIntent = new Intent(getActivity().getApplicationContext(), TalrovelScanFileListActivity.class);
        // The success extra is added only while AppBean reports the waiting state. CLEAR_TOP
        // removes activities above an existing file-list instance.
        if (AppBean.getInstance().isStateWaiting()) {
            scanFileListIntent.putExtra("INTENT_KEY_DFE_SERVICE_RESULT", "DFE_SERVICE_RESULT_SUCCESS");
        }
        scanFileListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(scanFileListIntent);
        getActivity().finish();
    }

    public final void startCancelActivity() {
        // App type "02" matches the value given to the service. cancelMessage may be null if no
        // cancel dialog was confirmed.
        Intent scanCancelIntent = new Intent(getActivity().getApplicationContext(), TalrovelProcessCancelActivity.class);
        scanCancelIntent.putExtra("INTENT_KEY_APP_TYPE", "02");
        scanCancelIntent.putExtra("INTENT_SCAN_CANCEL_MESSAGE", cancelMessage);
        scanCancelIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(scanCancelIntent);
        getActivity().finish();
    }

    @Override
    public String getLogName() {
        return "TalrovelScanProcessFragment";
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Unlike showCancelConfirmDialog, this leaves the service running while the dialog is open.
     */
    public void showConnectionConfirmCancelDialog() {
        DialogHelper.showConfirmDialogWithNegative(getFragmentManager(), this, getString(R.string.title_confirm),
                getString(R.string.message_cancel_connection), getString(R.string.button_stop),
                getString(R.string.button_keep_connecting), "CONNECTION_CONFIRM_CANCEL_DIALOG_IDENTIFIER");
    }

    public void showCancelConfirmDialog() {
        // The transfer is paused before the dialog appears; both of its buttons resume it.
        DFEConnectionService.pauseTransfer();
        DialogHelper.showConfirmDialogWithNegative(getFragmentManager(), this, getString(R.string.title_confirm),
                getString(R.string.message_cancel_scan), getString(R.string.button_stop),
                getString(R.string.button_keep_scanning), "CANCEL_DIALOG_IDENTIFIER");
    }

    /**
     * connecting is set before the start request. The selected-document list is null and service
     * type "03" is sent. The application context is used for both the intent and startService.
     */
    public final void startConnectionService() {
        connecting = true;
        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), DFEConnectionService.class);
        serviceIntent.putExtra("INTENT_KEY_MESSENGER", new Messenger(messageHandler));
        serviceIntent.putParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT", null);
        serviceIntent.putExtra("INTENT_KEY_APP_TYPE", "02");
        serviceIntent.putExtra("BUNDLE_KEY_CONNECTION_CONFIRM_NUMBER", connectionNumber);
        serviceIntent.putExtra("INTENT_KEY_SEND_DFE_SERVICE_TYPE", "03");
        getActivity().getApplicationContext().startService(serviceIntent);
    }

}
