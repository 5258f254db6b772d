/*
 * Guides the user to connect to the DFE, then starts sending or scanning. initViews reads the app
 * type from the activity's intent, plus the documents and service type when it is "01", and
 * updateHeader picks the text and image from those values. The connect button passes this fragment
 * to WifiHelper as its WifiHelper.WifiCallback. Of those callbacks, onAutoConnect opens the file
 * send screen for a result, and onManualConnect starts DFEConnectionService with a Messenger.
 * Service replies reach handleServiceMessage through MessageHandler, which opens the scan process
 * or an error screen.
 */
package jp.co.beltelio.mcopy.help.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.PrintSettings;
import app.filetask.WifiConnectTask;
import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant.TalrovelErrorType;
import jp.co.beltelio.mcopy.app.DFEServiceMessageType;
import jp.co.beltelio.mcopy.dfe.DFEConnectionService;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.error.activities.TalrovelErrorDetailActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileSendActivity;
import jp.co.beltelio.mcopy.scan.activities.TalrovelScanProcessActivity;
import jp.co.beltelio.mcopy.ui.dialog.TalrovelFragmentProgressDialogWithCancel;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;
import jp.co.beltelio.mcopy.utils.WifiHelper;

public class TalrovelHowToConnectDfeFragment extends TalrovelBaseFragment implements View.OnClickListener,
    BaseTalrovelDialogFragment.OnDialogButtonListener, WifiHelper.WifiCallback,
        TalrovelFragmentProgressDialogWithCancel.CancelListener {

    public static final String TAG = AppLog.formatTag("TalrovelHowToConnectDfeFragment");

    public View mView;

    public ImageView mConnectDfeImageView;

    public TextView mConnectDfeTextView;

    public Button mConnectButton;

    public CheckBox mCheckBoxDontShowAgain;

    /**
     * Filled from the intent only when the app type is "01"; otherwise it stays null and
     * onAutoConnect forwards null.
     */
    public ArrayList<TalrovelDocument> mSendSelectedDocuments;
    public String mDfeServiceType;
    public String mAppType;

    /**
     * Wrapped in a Messenger by sendBindDFEServiceRequest; as a Handler built with no Looper, it
     * runs on the Looper of the thread that constructs the fragment.
     */
    public final Handler mHandlerServiceResponse = new MessageHandler(this);

    /**
     * Static and holding only a weak reference, so the handler kept in the service's Messenger
     * does not keep the fragment reachable; once the fragment is collected, messages are dropped.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<TalrovelHowToConnectDfeFragment> fragmentReference;

        public MessageHandler(TalrovelHowToConnectDfeFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            TalrovelHowToConnectDfeFragment fragment = fragmentReference.get();
            if (fragment != null) {
                TalrovelHowToConnectDfeFragment.dispatchMessage(fragment, message);
            }
        }
    }

    public static void dispatchMessage(TalrovelHowToConnectDfeFragment fragment, Message message) {
        fragment.handleServiceMessage(message);
    }

    /**
     * Set by setTask, used by onPositiveClicked and cancelled by onCancelClicked; null until
     * setTask runs.
     */
    public WifiConnectTask mWifiConnectTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.activity_how_to_connect_dfe, container, false);

        initViews();

        return mView;
    }

    @Override
    public void onPositiveClicked(String tag){
        WifiHelper.confirmAutoConnect(this,this,mWifiConnectTask,tag,mAppType);
    }

    @Override
    public void onNegativeClicked(String tag){

    }

    @Override
    public String getLogName() {
        return "TalrovelHowToConnectDfeFragment";
    }

    public final void openScanProcess() {
        Activity activity = getActivity();

        // The activity is finished right after starting the scan process, so Back does not return
        // to this screen.
        Intent startIntent = new Intent(activity.getApplicationContext(), TalrovelScanProcessActivity.class);

        startActivity(startIntent);

        activity.finish();
    }

    public final void handleServiceMessage(Message message) {
        AppLog.logDebug(TAG, "msg=>" + message.obj);

        // message.obj must be a DFEServiceMessageType; any other object makes this cast throw
        // ClassCastException.
        DFEServiceMessageType messageType = (DFEServiceMessageType) message.obj;

        // Only FINISH_INITIALIZE counts as success; every other type goes to showError.
        if (messageType == DFEServiceMessageType.FINISH_INITIALIZE) {
            openScanProcess();
        } else {
            showError(messageType);
        }
    }

    public final void showError(DFEServiceMessageType messageType) {
        // A missing SD card takes precedence: SDCARD_ERR_UNPLUG is shown whatever messageType is.
        if (!TalrovelHelper.isSdCardReady()) {
            TalrovelErrorType error = TalrovelErrorType.SDCARD_ERR_UNPLUG;

            // The error is stored before the detail screen is started.
            PrintSettings.setLastError(error);

            Intent startIntent = new Intent(getActivity(), TalrovelErrorDetailActivity.class);

            startActivity(startIntent);
            // overridePendingTransition sets the animation for the startActivity just before it,
            // so it must follow that call.
            getActivity().overridePendingTransition(R.anim.scale, R.anim.hold);

            return;
        }

        TalrovelErrorType error = mapErrorType(messageType);
        // null means mapErrorType had no mapping for the type, and no error screen is opened.
        if (error != null) {
            PrintSettings.setLastError(error);

            Intent startIntent = new Intent(getActivity(), TalrovelErrorDetailActivity.class);

            startActivity(startIntent);
            getActivity().overridePendingTransition(R.anim.scale, R.anim.hold);
        }
    }

    @Nullable
    public final TalrovelErrorType mapErrorType(DFEServiceMessageType messageType) {
        TalrovelErrorType error;

        // messageType must not be null, because switching on a null enum throws
        // NullPointerException. Some types share an error: IF_VERSION_ERROR and
        // DFE_PREPARATION_SCAN_FLAG_ERROR both give VERSION_ERR_NOT_MATCH. Types with no case,
        // such as FINISH_INITIALIZE, are logged and return null.
        switch (messageType) {
            case DFE_SERVICE_ERROR:
                error = TalrovelErrorType.SERVICE_ERR_APP_DIFF_FROM_DFE;
                break;
            case IF_VERSION_ERROR:
            case DFE_PREPARATION_SCAN_FLAG_ERROR:
                error = TalrovelErrorType.VERSION_ERR_NOT_MATCH;
                break;
            case COMMAND_ID_ERROR:
                error = TalrovelErrorType.SCAN_ERR_DFE_IN_CONNECTED_OTHER;
                break;
            case OTHER_ERROR:
                error = TalrovelErrorType.SCAN_ERR_SYSTEM_OTHER;
                break;
            case MEMORY_ACCESS_ERROR:
                error = TalrovelErrorType.SCAN_ERR_GET_FILE_DFE_SERVICE_STOPPED;
                break;
            default:
                AppLog.logError(TAG, "unkown DFEServiceMessageType : " + messageType);
                error = null;
                break;
        }

        return error;
    }

    public void initViews() {
        /**
         * 接続ボタン
         */
        mConnectButton = (Button) mView.findViewById(R.id.button_HowToConnectDfeF_Connect);

        /*
         * 次回から表示しないチェックボックス
         */
        mCheckBoxDontShowAgain = (CheckBox) mView.findViewById(R.id.checkbox_HowToFragment_dontShowAgain);
        mCheckBoxDontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means "don't show again", so checking stores false and unchecking stores
                // true.
                AppBean.getInstance().setShowHowToConnectDfe(!isChecked);
            }
        });

        mConnectDfeImageView = (ImageView) mView.findViewById(R.id.imageView_HowToFragment);

        mConnectDfeTextView = (TextView) mView.findViewById(R.id.textView_HowToConnectDfeF_Message);

        mConnectButton.setOnClickListener(this);

        // Reads the host activity's intent, so the fragment must be attached. Any app type other
        // than "01" leaves the documents and service type null.
        Intent startIntent = getActivity().getIntent();
        mAppType = startIntent.getStringExtra("INTENT_KEY_APP_TYPE");

        if ("01".equals(mAppType)) {
            mSendSelectedDocuments = startIntent.getParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT");
            mDfeServiceType = startIntent.getStringExtra("INTENT_KEY_SEND_DFE_SERVICE_TYPE");
        }

        // Runs last because it needs the button, image and text views and the extras read above.
        updateHeader();
    }

    public final void updateHeader() {
        int connectImageResId;
        final int connectMessageResId;

        // "02" gets the scan layout. Every other app type, null included, gets the send layout and
        // switches on the service type read in initViews; a missing one counts as unknown.
        if ("02".equals(mAppType)) {
            connectMessageResId = R.string.talrovel_connect_dfe_scan_message;
            mConnectButton.setText(getText(R.string.talrovel_how_to_connect_dfe_button_scan));
            connectImageResId = R.drawable.img_connect_dfe_scan;
        } else {
            connectMessageResId = R.string.talrovel_connect_dfe_send_message;
            mConnectButton.setText(getText(R.string.talrovel_how_to_connect_dfe_button_print));

            // The null guard is needed because a switch on a null String throws
            // NullPointerException. For example, app type "01" with service type "04" gets the
            // send message, the print button text and the USB image. An unlisted service type such
            // as "03" sets the image resource to 0.
            switch (mDfeServiceType != null ? mDfeServiceType : "") {
                case "01":
                    connectImageResId = R.drawable.img_connect_dfe_print;
                    break;
                case "04":
                    connectImageResId = R.drawable.img_connect_dfe_usb;
                    break;
                case "02":
                    connectImageResId = R.drawable.img_connect_dfe_sd_card;
                    break;
                default:
                    connectImageResId = 0;
                    break;
            }
        }
        mConnectDfeImageView.setImageResource(connectImageResId);
        mConnectDfeTextView.setText(getText(connectMessageResId));
    }

    @Override
    public void onClick(View buttonView) {
        // Only mConnectButton registers this listener.
        WifiHelper.handleAutoConnect(this, this,mAppType);
    }

    /**
     * 自動接続
     */
    @Override
    public void onAutoConnect(){
        Activity activity = getActivity();

        // Forwards the documents and service type read in initViews. The request code is this
        // fragment's id, so onActivityResult can recognise the reply.
        Intent startIntent = new Intent(activity.getApplicationContext(), TalrovelFileSendActivity.class);
        startIntent.putParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT", mSendSelectedDocuments);
        startIntent.putExtra("INTENT_KEY_SEND_DFE_SERVICE_TYPE",mDfeServiceType);
        startActivityForResult(startIntent, this.getId());
    }

    @Override
    public void onManualConnect(){
        sendBindDFEServiceRequest("30");
    }

    @Override
    public void onFailure(){
        Activity activity = getActivity();
        // Unlike showError, no error is stored with PrintSettings.setLastError before the detail
        // screen opens.
        Intent errorIntent = new Intent(activity, TalrovelErrorDetailActivity.class);

        startActivity(errorIntent);
        activity.overridePendingTransition(R.anim.scale, R.anim.hold);
    }

    /**
     * サービスへバインド依頼
     *
     * @param sendServiceId サービスID
     */
    private void sendBindDFEServiceRequest(String sendServiceId) {
        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), DFEConnectionService.class);
        // Replies sent through this Messenger reach mHandlerServiceResponse and from there
        // handleServiceMessage.
        serviceIntent.putExtra("INTENT_KEY_MESSENGER", new Messenger(mHandlerServiceResponse));

        serviceIntent.putParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT", null);
        // The app type is always "02" and no documents are sent here, whatever mAppType holds.
        serviceIntent.putExtra("INTENT_KEY_APP_TYPE", "02");
        serviceIntent.putExtra("BUNDLE_KEY_CONNECTION_CONFIRM_NUMBER", "");// 接続時確認番号
        serviceIntent.putExtra("INTENT_KEY_SEND_DFE_SERVICE_TYPE", sendServiceId);

        // Started on the application context, so the start does not depend on this activity.
        getActivity().getApplicationContext().startService(serviceIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result without data closes the host activity, whatever its request code.
        if(data==null) {
            getActivity().finish();
            return;
        }
        // A reply to onAutoConnect is passed up with RESULT_OK and the same data, then the host
        // activity closes.
        if (requestCode == this.getId()) {
            Activity activity = getActivity();
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    @Override
    public void setTask(WifiConnectTask wifiConnectTask) {
        mWifiConnectTask=wifiConnectTask;
    }

    @Override
    public void onCancelClicked(String tag) {
        // There is nothing to cancel before setTask has run.
        if(mWifiConnectTask!=null){
            mWifiConnectTask.cancelTask();
        }
    }

}
