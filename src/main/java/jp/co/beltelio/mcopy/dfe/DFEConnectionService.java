/*
 * An IntentService that, for each start intent, reads a reply Messenger, an app type, a service
 * type, a confirmation number and a parcelable document list from the extras. It then builds a
 * transfer session through DfeServiceFactory and calls setupNetwork on it. Each session callback
 * is turned into a Message whose obj carries a DFEServiceMessageType, and the message is sent back
 * through the caller's Messenger, so the starting component follows progress, sizes and phase
 * changes. The session and the cancel flag are static, so cancel, pauseTransfer and resumeTransfer
 * need no instance and act on whichever session was created last. onHandleIntent clears the flag
 * when it starts, so a cancel made before that point does not carry over.
 */
package jp.co.beltelio.mcopy.dfe;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.print.service.DfeListener;
import app.print.service.DfeService;
import app.print.service.DfeServiceFactory;
import app.util.AppLog;

import java.util.ArrayList;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.DFEServiceMessageType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class DFEConnectionService extends IntentService {
    public static final String  TAG                      = AppLog.formatTag(DFEConnectionService.class.getSimpleName());
    public Messenger            mMessenger;
    /**
     * Null until the first onHandleIntent creates a session. Each static control method checks it
     * for null before use, and each new intent replaces it.
     */
    public static DfeService    sTransferSession;
    public String               mAppType;
    public String               mConnectionConfirmNumber;
    public String               mDfeServiceType;
    /**
     * Volatile so that a write by cancel() on one thread is seen by isCancelled() readers on the
     * IntentService worker thread, and by readers on any other thread.
     */
    public static volatile boolean mIsCancel             = false;

    public DFEConnectionService() {
        super(TAG);
        AppLog.logInfo(TAG, "DFEConnectionService constructor");
    }

    public static boolean isCancelled() {
        return mIsCancel;
    }

    /**
     * Static forwarders used by the anonymous DfeListener. Each one returns the instance send
     * result: false when the Messenger throws RemoteException.
     */
    public static boolean postMessage(DFEConnectionService instance, DFEServiceMessageType type) {
        return instance.sendMessage(type);
    }

    public static boolean postCountMessage(DFEConnectionService instance, DFEServiceMessageType type, int position, int max) {
        return instance.sendCountMessage(type, position, max);
    }

    public static boolean postSizeMessage(DFEConnectionService instance, DFEServiceMessageType type, int pos, long size) {
        return instance.sendSizeMessage(type, pos, size);

    }

    public static void cancel() {
        // The guard makes repeat calls do nothing until onHandleIntent resets the flag. The
        // session's cancel therefore runs at most once per intent.
        if (!mIsCancel) {
            mIsCancel = true;
            if (sTransferSession != null) {
                sTransferSession.cancel();
            }
        }
    }

    public static void pauseTransfer() {
        if (sTransferSession != null) {
            sTransferSession.pauseTransfer();
        }
    }

    public static void resumeTransfer() {
        if (sTransferSession != null) {
            sTransferSession.resumeTransfer();
        }
    }

    /**
     * Throws RuntimeException when the extras or the Messenger are missing. mMessenger must be set
     * here before any send method runs, or those methods fail on a null field. The string extras
     * may stay null. A missing or empty document list becomes a new empty list, so callers can
     * test isEmpty without a null check.
     */
    public final ArrayList<TalrovelDocument> readDocuments(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            AppLog.logInfo(TAG, "bundle is NULL");
            throw new RuntimeException();
        }

        mMessenger = (Messenger) extras.get("INTENT_KEY_MESSENGER");
        if (mMessenger == null) {
            AppLog.logInfo(TAG, "Messenger is NULL");
            throw new RuntimeException();
        }
        mConnectionConfirmNumber = extras.getString("BUNDLE_KEY_CONNECTION_CONFIRM_NUMBER");
        mAppType = extras.getString("INTENT_KEY_APP_TYPE");
        // the confirmation number is masked so it does not end up in the log
        AppLog.logDebug(TAG, "ConnectionConfirmNumber=>" + (mConnectionConfirmNumber == null ? null : "****"));
        AppLog.logDebug(TAG, "AppType=>" + mAppType);
        mDfeServiceType = extras.getString("INTENT_KEY_SEND_DFE_SERVICE_TYPE");
        // Entries are rebuilt through TalrovelDocument.CREATOR, which returns null for an entry it
        // fails to read. The list can therefore hold null elements.
        ArrayList<TalrovelDocument> documents = extras.getParcelableArrayList("INTENT_KEY_SEND_SELECTED_DOCUMENT");
        if (documents == null || documents.isEmpty()) {
            AppLog.logInfo(TAG, "documents is NULL or EMPTY");
            return new ArrayList<TalrovelDocument>();
        }
        return documents;
    }

    /**
     * Only obj is set, so arg1 and arg2 arrive as 0. A RemoteException, thrown when the receiving
     * side is gone, is logged and reported as false rather than thrown.
     */
    public final boolean sendMessage(DFEServiceMessageType type) {
        try {
            Message msg = new Message();
            msg.obj = type;
            mMessenger.send(msg);
        } catch (RemoteException e) {
            AppLog.logInfoWithError(TAG, "Messenger send", e);
            return false;
        }

        AppLog.logInfo(TAG, "Messenger Send Success");
        return true;
    }

    /**
     * The receiver reads the progress from arg1 and arg2. For example, position 3 of max 10
     * arrives as arg1=3 and arg2=10.
     */
    public final boolean sendCountMessage(DFEServiceMessageType type, int position, int max) {
        try {
            Message msg = new Message();
            msg.obj = type;
            msg.arg1 = position;
            msg.arg2 = max;
            mMessenger.send(msg);
        } catch (RemoteException e) {
            AppLog.logInfoWithError(TAG, "Messenger send", e);
            return false;
        }

        AppLog.logInfo(TAG, "Messenger Send Success");
        return true;
    }

    public final boolean sendSizeMessage(DFEServiceMessageType type, int pos, long size) {
        try {
            // The byte count is turned into a display string with a unit before it is sent. The
            // receiver therefore gets text in the Bundle, not the raw long, and arg2 stays 0. Only
            // RemoteException is caught, so a failure while formatting propagates to the
            // listener's caller.
            String downloadFileSize = TalrovelHelper.formatFileSizeAndUnit(size, AppBean.getContext());
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_KEY_DOWNLOAD_FILE_SIZE", downloadFileSize);

            Message msg = new Message();
            msg.obj = type;
            msg.arg1 = pos;
            msg.setData(bundle);
            mMessenger.send(msg);
        } catch (RemoteException e) {
            AppLog.logInfoWithError(TAG, "Messenger send", e);
            return false;
        }

        AppLog.logInfo(TAG, "Messenger Send Success");
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.logInfo(TAG, "onBind");
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.logInfo(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logInfo(TAG, "onDestroy");

    }

    @Override
    public void onHandleIntent(Intent intent) {
        AppLog.logInfo(TAG, "start onHandleIntent() intent=>" + intent);
        try {
            mIsCancel = false;

            ArrayList<TalrovelDocument> documents = readDocuments(intent);
            // An empty list is an error only for app type "01". For any other type, the empty list
            // goes on to the factory.
            if (documents.isEmpty() && "01".equals(mAppType)) {
                sendMessage(DFEServiceMessageType.ERROR_DOCUMENT_NOT_EXISTS);
                return;
            }

            // Callback mapping: onTransfer sends FINISH_FILE_LIST_DOWNLOAD with the next position
            // and the formatted total size. onProgress sends UPDATE_SEND_COUNT. onMessage forwards
            // its type unchanged. onFinish sends FINISH_INITIALIZE. onComplete sends
            // FINISH_KEY_EXCHANGE.
            sTransferSession = DfeServiceFactory.create(documents, new DfeListener() {
                @Override
                public void onTransfer(int nextPos, long fileTotalSize) {
                    postSizeMessage(DFEConnectionService.this, DFEServiceMessageType.FINISH_FILE_LIST_DOWNLOAD, nextPos, fileTotalSize);
                }

                @Override
                public void onProgress(int position, int max) {
                    postCountMessage(DFEConnectionService.this, DFEServiceMessageType.UPDATE_SEND_COUNT, position, max);
                }

                @Override
                public void onMessage(DFEServiceMessageType type) {
                    postMessage(DFEConnectionService.this, type);
                }

                @Override
                public void onFinish() {
                    postMessage(DFEConnectionService.this, DFEServiceMessageType.FINISH_INITIALIZE);
                }

                @Override
                public void onComplete() {
                    postMessage(DFEConnectionService.this, DFEServiceMessageType.FINISH_KEY_EXCHANGE);
                }
            }, mAppType, mDfeServiceType, mConnectionConfirmNumber);

            // The session is stored in the static field before setupNetwork runs, so a cancel,
            // pause or resume issued during setup reaches this session.
            sTransferSession.setupNetwork();
        } finally {
            // Runs on every exit, including the early return and a RuntimeException from
            // readDocuments. The log line therefore always shows the flag's final state.
            AppLog.logInfo(TAG, "finish onHandleIntent() mIsCancel=>" + mIsCancel);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        AppLog.logInfo(TAG, "onStart");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only logs. Queuing the intent and running it on the worker thread remain IntentService's
        // own behaviour.
        AppLog.logInfo(TAG, "DFEConnectionService onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }
}
