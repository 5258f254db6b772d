/*
 * Hands the documents chosen in the host Activity to DFEConnectionService, shows sending progress,
 * and then shows a completion view. onCreate reads the document list from the Activity's Intent
 * and, only on a fresh start, starts the service with a Messenger wrapping a weak-reference
 * handler. Each reply arrives as a Message whose obj is a DFEServiceMessageType, and
 * dispatchMessage routes it to a progress update, a delayed completion, the cancel screen or the
 * error screen. The instance is retained, so uiState and the counts survive re-creation, and
 * onCreateView rebuilds the layout that matches uiState. A lock on AppBean is acquired when the
 * view is built and released on completion and on destroy.
 */
package jp.co.beltelio.mcopy.print.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.PrintSettings;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;
import app.util.DialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.app.DFEServiceMessageType;
import jp.co.beltelio.mcopy.app.HelpType;
import jp.co.beltelio.mcopy.common.activities.TalrovelProcessCancelActivity;
import jp.co.beltelio.mcopy.dfe.DFEConnectionService;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.error.activities.TalrovelErrorDetailActivity;
import jp.co.beltelio.mcopy.help.activities.TalrovelShowHowToUseActivity;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

/**
 * ファイル送信画面フラグメントクラス
 */
public class TalrovelFileSendFragment extends TalrovelBaseFragment implements BaseTalrovelDialogFragment.OnDialogButtonListener {
    public static final String TAG = AppLog.formatTag("TalrovelFileSendFragment");

    /** 画面レイアウト状態. */
    public enum UIState {
        /**
         * Only these two states exist; cancel and error replies open other Activities instead of
         * changing uiState.
         */
        SENDING,//送信中
        COMPLETE//順調完了
    }
    public ArrayList<TalrovelDocument> documents;// 選択されたドキュメントリスト
    /**
     * onCreateView, updateActionBar, getMenuResId and setSendResult all branch on this value.
     */
    public UIState uiState = UIState.SENDING;// 現在のUI状態
    /**
     * Set from documents.size() in readIntentExtras; used as the progress bar maximum and in the
     * titles.
     */
    public int totalCount;// 選択されたドキュメント数(全体)
    /**
     * Replaced by arg1 of each UPDATE_SEND_COUNT message rather than incremented here.
     */
    public int sentCount = 0;// 送信されたドキュメント数
    /**
     * Assigned in showSendingView; updateProgress relies on that having run first.
     */
    public ProgressBar progressBar;// 進捗バー
    public LayoutInflater inflater;
    /**
     * The view currently on screen; switchLayout replaces it, and every later findViewById
     * searches it.
     */
    public View contentView;
    /**
     * Set from each message's isSendingFlag and forced to true on completion; read through
     * isFinished.
     */
    public boolean finished = false;
    public String serviceType;

    /** レイアウト切替えメソッド */
    public final void switchLayout(int resId) {
        // Swaps the screen in place by removing contentView from the Activity's content root and
        // adding a newly inflated layout; it needs the inflater saved in onCreateView.
        final ViewGroup root = (ViewGroup) getActivity().getWindow()
                .getDecorView().findViewById(android.R.id.content);
        root.removeView(contentView);
        contentView = inflater.inflate(resId, null, false);
        root.addView(contentView);
    }

    /** Fragmentをリークしないよう弱参照で保持するHandler */
    public static class SafeHandler extends Handler {
        /**
         * A weak reference lets the fragment be collected while the service still holds a
         * Messenger to this handler.
         */
        public final WeakReference<TalrovelFileSendFragment> fragmentRef;
        public SafeHandler(TalrovelFileSendFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TalrovelFileSendFragment fragment = fragmentRef.get();
            // If the fragment is already gone, the message is dropped.
            if (fragment != null) {
                fragment.dispatchMessage(msg);
            }
        }
    }

    /**
     * Entry point used by the delayed Runnable in scheduleComplete.
     */
    public static void onSendFinished(TalrovelFileSendFragment fragment) {
        fragment.showCompleteView();
    }

    /**
     * Created once with the instance; because the instance is retained, the service's Messenger
     * keeps pointing at this same handler after re-creation.
     */
    public final Handler handler = new SafeHandler(this);

    /** 進捗状態更新処理 */
    public final void updateProgress(Message msg) {
        // arg1 holds the number sent so far, e.g. arg1 = 3 with 5 documents puts the bar at 3 of
        // 5.
        sentCount = msg.arg1;
        progressBar.setProgress(sentCount);
        final TextView progressNowHint = contentView.findViewById(R.id.sending_hint_now);
        // Concatenation turns the int into text, since TextView.setText(int) would treat the
        // number as a resource id.
        progressNowHint.setText("" + sentCount);
    }

    /**
     * DFEサービス側から送られたエラーメッセージに対応するエラータイプを設定し、エラー画面（エラー詳細画面）に遷移する
     * @param msgType エラーメッセージ
     */
    public final void handleError(DFEServiceMessageType msgType) {
        // Stays null for any type the switch does not map, and then nothing navigates.
        Constant.TalrovelErrorType errorType = null;

        switch (msgType) {
            case COMMAND_ID_ERROR:
                // コマンド未対応
                errorType = Constant.TalrovelErrorType.PRINT_ERR_DFE_IN_CONNECTED_OTHER;
                break;
            case DFE_SERVICE_ERROR:
                errorType = Constant.TalrovelErrorType.SERVICE_ERR_APP_DIFF_FROM_DFE;
                break;
            case IF_VERSION_ERROR:
                // IFバージョン不一致
                errorType = Constant.TalrovelErrorType.VERSION_ERR_NOT_MATCH;
                break;
            case POLLING_TIMEOUT_ERROR:
                // Pollingタイムアウトエラー（DFEサービス側でタイムアウト）
                errorType = Constant.TalrovelErrorType.PRINT_ERR_DFE_SERVICE_STOPPED;
                break;
            case TMP_FILE_DELETE_ERROR:
                // 一時ファイル削除エラー
                errorType = Constant.TalrovelErrorType.PRINT_ERR_SYSTEM_TMP_FILE_DELETE;
                break;
            case TMP_FILE_CREATE_ERROR:
                // 一時ファイル作成エラー
                errorType = Constant.TalrovelErrorType.PRINT_ERR_SYSTEM_TMP_FILE_CREATE;
                break;
            case OUT_OF_DISC_SPACE_ERROR:
                // 空きファイルサイズ不足エラー
                errorType = Constant.TalrovelErrorType.PRINT_ERR_SYSTEM_OUT_OF_DISC_SPACE;
                break;
            case ENCRYPT_ERROR:
                errorType = Constant.TalrovelErrorType.PRINT_ERR_SYSTEM_ENCRYPT;
                break;
            case DECRYPT_ERROR:
                errorType = Constant.TalrovelErrorType.PRINT_ERR_SYSTEM_DECRYPT;
                break;
            case ERROR_DOCUMENT_NOT_EXISTS:
                errorType = Constant.TalrovelErrorType.PRINT_ERR_SYSTEM_DOCUMENT_NOT_EXISTS;
                break;
            case REQUEST_WIFI_NETWORK_FAILED:
                errorType = Constant.TalrovelErrorType.PRINT_ERR_SYSTEM_REQUEST_NETWORK;
                break;
            case MEMORY_ACCESS_ERROR:
                // 同じエラー詳細
            case OTHER_ERROR:
                errorType = Constant.TalrovelErrorType.PRINT_ERR_SYSTEM_OTHER;
                break;
            // Any type other than cancel, count update or success that is not listed above lands
            // here and is only logged.
            default:
                AppLog.logError(TAG, "unkown DFEServiceMessageType : " + msgType);
                break;
        }

        if (errorType != null) {
            // エラー詳細画面へ遷移
            PrintSettings.setLastError(errorType);
            Intent intent = new Intent(getActivity(), TalrovelErrorDetailActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.flash, R.anim.forward);
        }
    }

    /** サービスとやり取りするメッセージを処理する */
    public void dispatchMessage(Message msg) {
        AppLog.logDebug(TAG, "msg=>" + msg.obj);

        // The cast assumes every message from the service carries a DFEServiceMessageType in obj;
        // any other object throws ClassCastException.
        DFEServiceMessageType msgType = (DFEServiceMessageType) msg.obj; // サービス側から送られるメッセージを取得する

        // 送信中かどうかを判定してフラグを設定する
        finished = !msgType.isSendingFlag();
        if (msgType == DFEServiceMessageType.RESULT_CANCEL) {
            // キャンセル画面へ遷移
            showCancelScreen();
        } else if (msgType == DFEServiceMessageType.UPDATE_SEND_COUNT) {// 進捗カウント更新
            updateProgress(msg);
        } else if (msgType == DFEServiceMessageType.RESULT_SUCCESS) { // 送信完了
            // Success does not switch views at once; scheduleComplete waits 500 ms.
            scheduleComplete();
        } else {
            handleError(msgType); // エラー処理
        }
    }

    /** 送信中か判別するフラグを返す */
    public boolean isFinished() {
        return finished;
    }

    @Override
    public String getLogName() {
        return "TalrovelFileSendFragment";
    }

    /** アクションバーの表示を変更する */
    public final void updateActionBar() {
        final Activity activity = getActivity();
        // The fragment may be detached, in which case the title is left unchanged.
        if (activity == null) {
            AppLog.logInfo(TAG, "Activity null");
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            AppLog.logInfo(TAG, "ActionBar null");
            return;
        }

        actionBar.setDisplayHomeAsUpEnabled(false);//戻るボタンを非表示にする
        // Passing DISPLAY_SHOW_HOME as both value and mask turns on just that option.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
        if (uiState.equals(UIState.SENDING)) {
            activity.setTitle(R.string.screen_title_send_processing);
        } else if (uiState.equals(UIState.COMPLETE)) {
            activity.setTitle(R.string.common_completed);
        }

        // Rebuilds the options menu so it reflects the new uiState.
        activity.invalidateOptionsMenu();
    }

    public final void showCompleteView() {
        // The layout is switched only once; when onCreateView already inflated the completed
        // layout, no switch is needed.
        if (uiState != UIState.COMPLETE) {
            uiState = UIState.COMPLETE;
            switchLayout(R.layout.talrovel_send_completed_layout);
        }
        // Releases the lock taken in onCreateView; onDestroy releases it again.
        AppBean.getInstance().releaseLock();

        dismissDialog();

        updateActionBar();

        finished = true;
        TextView completedTitle = contentView.findViewById(R.id.send_complete_title);
        // The completion text uses totalCount, not sentCount.
        String message = getString(R.string.send_succeeded_add_dfe,
                totalCount, getString(R.string.file_count_unit));
        completedTitle.setText(message);

        Button dfeName = contentView.findViewById(R.id.send_complete_dfe_name);
        dfeName.setText(TalrovelHelper.getServiceName());
    }

    /** 画面表示状態（送信中画面）メソッド */
    public final void showSendingView() {
        updateActionBar();
        TextView sendingHint = contentView.findViewById(R.id.sending_hint);
        TextView sendingTitle = contentView.findViewById(R.id.sending_title);

        String progressTitle = getString(R.string.send_hint, totalCount, getString(R.string.file_count_unit));
        sendingTitle.setText(progressTitle);

        StringBuilder progressMessage = new StringBuilder();
        // Produces the file label, the total and the unit, separated by runs of spaces.
        progressMessage.append("   ").append(getText(R.string.file))
                .append("   ").append(totalCount).append("   ")
                .append(getText(R.string.file_count_unit));
        sendingHint.setText(progressMessage.toString());

        final TextView progressNowHint = contentView.findViewById(R.id.sending_hint_now);
        progressNowHint.setText("" + sentCount);

        // 進捗バー設定
        progressBar = contentView.findViewById(R.id.sending_progress_bar);
        progressBar.setProgress(sentCount);
        // The maximum is totalCount, so each document is one step, e.g. 5 documents give a maximum
        // of 5.
        progressBar.setMax(totalCount);
    }

    /**
     * There is no menu for COMPLETE, so callers must handle -1.
     */
    public int getMenuResId() {
        if (uiState == UIState.SENDING) {
            return R.menu.talrovel_menu_file_send;
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the handler, the counts and uiState across configuration changes.
        setRetainInstance(true);
        AppLog.logDebug(TAG, getLogName() + "-onCreate");
        // Runs on every onCreate and must come before startSendService, which sends the documents
        // list.
        readIntentExtras();
        // With saved state present the send is already running, so the service is not started a
        // second time.
        if (savedInstanceState == null) {
            AppLog.logDebug(TAG, "call startPrintService()");
            startSendService();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(TAG, "TalrovelFileSendFragment-CreateView");
        AppLog.logInfo(TAG, "TalrovelFileSendFragment-CurrentState : " + uiState);

        // Taken on every view build and released in showCompleteView and onDestroy.
        AppBean.getInstance().acquireLock();

        this.inflater = inflater;
        // Uses the inflater's layout matching the current state so a re-created view resumes where
        // it was.
        if (uiState == UIState.SENDING) {
            this.contentView = inflater.inflate(R.layout.talrovel_send_start_layout, container, false);
            showSendingView();
        } else if (uiState == UIState.COMPLETE) {
            this.contentView = inflater.inflate(R.layout.talrovel_send_completed_layout, container, false);
            showCompleteView();
        }

        return contentView;
    }

    /** 終了処理 */
    @Override
    public void onDestroy() {
        AppBean.getInstance().releaseLock();
        super.onDestroy();
    }

    @Override
    public void onNegativeClicked(String tag) {
        // Declining the cancel dialog leaves sending running.
        if ("CANCEL_DIALOG_IDENTIFIER".equals(tag)) {
            // do nothing
        } else if ("CONNECTION_DIALOG_IDENTIFIER".equals(tag)) {
            // helpへ遷移
            showWifiHelp();
        }
    }

    @Override
    public void onPositiveClicked(String tag) {
        if ("CANCEL_DIALOG_IDENTIFIER".equals(tag)) {// 送信キャンセル
            // Only a request is sent here; the screen stays until the service replies
            // RESULT_CANCEL, which dispatchMessage turns into the cancel screen.
            DFEConnectionService.cancel();

        } else if ("ERROR_DIALOG_IDENTIFIER".equals(tag) || "CONNECTION_DIALOG_IDENTIFIER".equals(tag)) {
            // The result must be set before finish so the parent Activity receives it.
            setSendResult();
            getActivity().finish();
        }
    }

    /** Wi-Fi Helpへ遷移する */
    public final void showWifiHelp() {

        // WifiHelpへ遷移する
        Intent intent = new Intent(getActivity().getApplicationContext(), TalrovelShowHowToUseActivity.class);
        intent.putExtra("HELP_TYPE", HelpType.WIFI_HELP);
        // スライドアニメーションを無効にする
        intent.putExtra("INTENT_KEY_SLIDE_ANIMATION_DISABLE", true);
        getActivity().startActivity(intent);
        // The help screen is started first, then this Activity finishes with its result.
        setSendResult();
        getActivity().finish();
    }
    
    /** キャンセル画面へ遷移 */
    public final void showCancelScreen() {
        // キャンセル画面へ遷移する
        Intent intent = new Intent(getActivity().getApplicationContext(), TalrovelProcessCancelActivity.class);
        // The same app type value that startSendService passes to the service.
        intent.putExtra("INTENT_KEY_APP_TYPE", "01");
        startActivity(intent);
        setSendResult();
        getActivity().finish();
    }
    
    /** 少し待ってから送信完了画面を表示する */
    public final void scheduleComplete() {
        // Posts on the calling thread's looper after a 500 ms delay, then shows the completion
        // view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onSendFinished(TalrovelFileSendFragment.this);
            }
        }, 500);
    }

    /** 親Activityに結果渡す */
    public void setSendResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The flag is true only after completion; cancel, error and help paths report false.
        bundle.putBoolean("INTENT_KEY_UPLOAD_COMPLETE", uiState == UIState.COMPLETE);
        intent.putExtras(bundle);
        // Activity へ完了を伝える
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /** 表示中のダイアログを消去する */
    public final void dismissDialog() {
        DialogHelper.dismissConfirmDialog(getFragmentManager());
    }

    /** 選択ファイルリストをパースして各変数に格納する */
    public final void readIntentExtras() {
        Intent intent = getActivity().getIntent();
        // Precondition: the Intent must carry this list, because totalCount is taken from its
        // size.
        documents = intent.getParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT");
        totalCount = documents.size();
        serviceType = intent.getStringExtra("INTENT_KEY_SEND_DFE_SERVICE_TYPE");
    }

    /**
     * キャンセルダイアログの表示
     */
    public void showCancelDialog() {
        // The CANCEL_DIALOG_IDENTIFIER tag routes this dialog's buttons to onPositiveClicked and
        // onNegativeClicked.
        DialogHelper.showConfirmDialogWithNegative(getFragmentManager(), this,
                getString(R.string.JIE9_2015_Msg_CMN), getString(R.string.name_cancel), getString(R.string.common_cancel),
                getString(R.string.common_ok), "CANCEL_DIALOG_IDENTIFIER");
    }

    /** DFEコネクションサービス起動 */
    public final void startSendService() {
        Intent intent = new Intent(getActivity().getApplicationContext(), DFEConnectionService.class);
        // The Messenger wraps handler, so the service's replies reach dispatchMessage through
        // SafeHandler.
        intent.putExtra("INTENT_KEY_MESSENGER", new Messenger(handler));
        intent.putParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT", documents);
        // APP種別設定
        intent.putExtra("INTENT_KEY_APP_TYPE", "01");
        // コンファームコード設定
        intent.putExtra("BUNDLE_KEY_CONNECTION_CONFIRM_NUMBER", "1234");
        // DFEサービスタイプ設定
        intent.putExtra("INTENT_KEY_SEND_DFE_SERVICE_TYPE", serviceType);
        // Started from the application context, so the service is not tied to this Activity.
        getActivity().getApplicationContext().startService(intent);
    }

}
