/*
 * Runs the key-exchange handshake of a card transfer session over IxbeRa and sends its file
 * status, leaving save directory, result handling, networking and pause or resume to subclasses.
 * runProcess makes an RSA key pair, sends the initial request carrying its public key, then polls
 * until a reply yields an AES key decoded with the private key. All status sends go through the
 * synchronized sendStatus, used by the worker through onFinish and by the FileStatusSender thread.
 * checkState folds cancellation and the sender's last failure into one result that each step
 * checks. onMessage ends a session by stopping the sender, restoring Wi-Fi and telling the
 * listener.
 */
package app.print.service;

import android.os.SystemClock;
import android.text.TextUtils;

import app.dfe.protocol.DfeParameterBuilder;
import app.dfe.protocol.DfeResponseParser;
import app.util.AppLog;
import app.util.BinUtil;
import app.util.BytePair;
import app.util.RsaCrypt;
import ixbera.net.IxbeRaUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.DFEProcessResultsType;
import jp.co.beltelio.mcopy.app.DFEServiceMessageType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;
import jp.co.beltelio.mcopy.wifi.WifiOperator;

/**
 * Base for one transfer session with a card over IxbeRa. The RSA key pair, the AES key, the
 * message sequence and the transfer counters are shared by the worker flow and by the
 * FileStatusSender thread.
 */
abstract public class DfeService {

    /**
     * Holder of a label, a length and a transfer size; toString prints label, then transferSize,
     * then length, so length 20 and transferSize 10 give "a 10 20" for label "a".
     */
    public static class ResponseData {
        public final String label;
        public final long length;
        public final long transferSize;

        public ResponseData(String label, long length, long transferSize) {
            this.label = label;
            this.length = length;
            this.transferSize = transferSize;
        }

        @Override
        public String toString() {
            return label + " " + transferSize + " " + length;
        }
    }

    /**
     * Set by sendStatus as soon as a terminal status is about to go out, before the send itself;
     * once true, every later sendStatus returns TCP_STATUS_SUCCESS without sending anything.
     */
    public volatile boolean terminalStatusSent;
    /**
     * Set only by cancel; running steps stop at their next checkState call, not at once.
     */
    public volatile boolean cancelled;

    public final String tag = AppLog.formatTag("DFEService");
    public final ArrayList<TalrovelDocument> documents;
    public final DfeListener listener;
    public final String appType;
    public final String dfeServiceType;
    public final String connectionConfirmNumber;
    /**
     * Null until readKeyExchange decodes it; checkState and checkAesKey treat null as no key
     * exchanged yet.
     */
    public BytePair aesKey;
    public KeyPair keyPair;
    /**
     * Sequence number of each status request; incremented after every request built in sendStatus,
     * even when that send then fails.
     */
    public int messageSeq = 0;
    public int transferCount = 0;
    public volatile int transferTotal;
    public long totalTransferSize = 0L;
    public final FileStatusSender fileStatusSender = new FileStatusSender();

    public DfeService(ArrayList<TalrovelDocument> documents, DfeListener listener, String appType, String dfeServiceType, String connectionConfirmNumber) {
        this.documents = documents;
        this.cancelled = false;
        this.listener = listener;
        this.appType = appType;
        this.dfeServiceType = dfeServiceType;
        this.connectionConfirmNumber = connectionConfirmNumber;
    }

    public abstract String createSaveDirectory();

    /**
     * Compares elapsed wall-clock time with 180000 ms, three minutes: with startTime 0 the result
     * is a timeout at 180000 but not at 179999.
     */
    public DFEServiceMessageType checkTimeout(long startTime) {
        if (System.currentTimeMillis() - startTime >= 180000L) {
            AppLog.logError(tag, "DFE_POLLING_TIMEOUT!!!");
            return DFEServiceMessageType.POLLING_TIMEOUT_ERROR;
        }
        return DFEServiceMessageType.POLLING_NO_TIMEOUT;
    }

    abstract public void handleResult(DFEProcessResultsType resultType);

    /**
     * Joining the sender first means none of its status requests is still in flight when Wi-Fi is
     * switched back, and the listener hears of the end only after both steps.
     */
    public void onMessage(DFEServiceMessageType messageType) {
        AppLog.logInfo(tag, "=====finish run=====");
        AppLog.logInfo(tag, "MessageType=>" + messageType);
        stopFileStatusThread();
        restoreWifiConnection();
        listener.onMessage(messageType);
    }

    /**
     * Empty, "00" and "01" are the values sent while work goes on; any other value, such as the
     * "02" from onFinish, ends status sending.
     */
    public final boolean isTerminalStatus(String statusValue) {
        return !"".equals(statusValue) && !"00".equals(statusValue) && !"01".equals(statusValue);
    }

    /**
     * With transferTotal 3, the first two calls send "01" and the third sends "02", which is
     * terminal and so also stops the sender thread.
     */
    public DFEProcessResultsType onFinish() {
        transferCount++;
        AppLog.logInfo(tag, "TRANSFER_COUNT => " + transferCount);
        String statusCode = isLastTransfer() ? "02" : "01";
        return this.sendStatus(statusCode);
    }

    /**
     * Synchronized so the worker and the sender thread never send at once or reuse a sequence
     * number. The terminal flag is set before sending, so even a failed terminal send blocks all
     * later sends, and once it is set the finally block stops the sender whether the send returned
     * or threw.
     */
    public synchronized DFEProcessResultsType sendStatus(String statusValue) {
        if (this.terminalStatusSent) return DFEProcessResultsType.TCP_STATUS_SUCCESS;
        this.terminalStatusSent = isTerminalStatus(statusValue);
        final String statusRequest = DfeParameterBuilder.createSendFileStatusRequestParameter(
                transferCount,
                transferTotal,
                messageSeq,
                aesKey,
                statusValue);
        messageSeq++;

        DFEProcessResultsType resultType;
        try {
            resultType = IxbeRaUtils.sendCommand(statusRequest);
        } catch (IOException e) {
            AppLog.logWarnWithError(tag, e.getMessage(), e);
            return DFEProcessResultsType.TCP_ERROR_UNKNOWN;
        }
        finally {
            if (terminalStatusSent && !fileStatusSender.isStopped())
                fileStatusSender.stopSending();
        }
        AppLog.logInfo(tag, "sendFileStatus type=>" + resultType);
        return resultType;
    }

    /**
     * A null pair is the only failure reported; the pair supplies the public key for
     * sendInitialRequest and the private key for readKeyExchange.
     */
    public final DFEProcessResultsType createRsaKey() {
        keyPair = RsaCrypt.generateKeyPair();
        if (keyPair == null) {
            AppLog.logWarn(tag, "RSA鍵の生成に失敗!!!");
            return DFEProcessResultsType.REQUEST_ERROR_STATUS_CREATE_RSA;
        } else {
            return DFEProcessResultsType.REQUEST_STATUS_SUCCESS;
        }
    }

    /**
     * Cancellation wins and reports whether a key was already exchanged. Otherwise a stopping
     * result recorded by the sender thread is passed on; a null lastResult, before the sender's
     * first send, counts as continuable.
     */
    public DFEProcessResultsType checkState() {
        if (cancelled) {
            return this.aesKey == null ?
                    DFEProcessResultsType.GENERAL_CANCEL_STATUS_NOT_KEY :
                    DFEProcessResultsType.GENERAL_CANCEL_STATUS_EXIST_KEY;
        }
        DFEProcessResultsType statusResult = fileStatusSender.getLastResult();
        if (statusResult != null && statusResult.isProcessFlag()) {
            return statusResult;
        }
        return DFEProcessResultsType.GENERAL_CONTINUABLE_PROCESS;
    }

    /**
     * Fetches one response, turns its bytes to hex and lets the parser judge it against
     * dfeServiceType; a failed fetch returns its own result, and an IOException becomes
     * INIT_ERROR_STATUS_UNKNOWN.
     */
    public DFEProcessResultsType initialize() {
        try {
            final IxbeRaUtils.FetchResult fetchResult = IxbeRaUtils.fetchTcpResponse(512);
            if (fetchResult.resultType == DFEProcessResultsType.TCP_STATUS_SUCCESS) {
                return DfeResponseParser.checkConnectOk(BinUtil.bytesToHex(fetchResult.data), dfeServiceType);
            } else {
                return fetchResult.resultType;
            }
        } catch (IOException e) {
            AppLog.logWarnWithError(tag, e.toString(), e);
            return DFEProcessResultsType.INIT_ERROR_STATUS_UNKNOWN;
        }
    }

    public final DFEProcessResultsType checkAesKey() {
        if (aesKey == null) {
            AppLog.logWarn(tag, "AES鍵の生成に失敗!!!");
            return DFEProcessResultsType.RESULT_ERROR_STATUS_CREATE_AES;
        } else {
            return DFEProcessResultsType.RESULT_CONTINUE_STATUS_SUCCESS;
        }
    }

    /**
     * Exact equality, so with transferTotal 0 the first onFinish makes the count 1 and the status
     * sent stays "01".
     */
    public boolean isLastTransfer() {
        return transferCount == transferTotal;
    }

    /**
     * The order is fixed. The RSA key must exist before the initial request carries its public
     * key, and readKeyExchange needs its private key. Any runtime exception becomes
     * RESULT_ERROR_STATUS_UNKNOWN, including a non-numeric connection confirm number.
     */
    public DFEProcessResultsType runProcess() {
        try {
            DFEProcessResultsType processResult = createRsaKey();
            if (processResult.isProcessFlag()) {
                return processResult;
            }

            processResult = sendInitialRequest();
            if (processResult.isProcessFlag()) {
                return processResult;
            }

            // Checked between the request and the polling, so a cancel that arrived meanwhile
            // stops before the three-minute wait starts.
            processResult = checkState();
            if (processResult.isProcessFlag()) {
                AppLog.logDebug(tag, "end keyExchangeSequence : " + processResult);
                return processResult;
            }

            processResult = readKeyExchange();
            if (processResult.isProcessFlag()) {
                return processResult;
            }

            processResult = checkAesKey();
            if (processResult.isProcessFlag()) {
                return processResult;
            }

            return processResult;
        } catch (Exception e) {
            AppLog.logInfoWithError(tag, "" + e, e);
            return DFEProcessResultsType.RESULT_ERROR_STATUS_UNKNOWN;
        }
    }

    public abstract void setupNetwork();
    public abstract void onPauseTransfer();

    /**
     * Polls about once a second for up to three minutes, timed from entry. Each round first
     * honours checkState, then reads a response: a write-available answer is decoded into aesKey,
     * a stopping answer is returned, and any other answer falls through to the timeout check and
     * the sleep. keyPair must already be set.
     */
    public final DFEProcessResultsType readKeyExchange() {
        final long startTime = System.currentTimeMillis();
        while (true) {
            final DFEProcessResultsType checkState = checkState();
            if (checkState.isProcessFlag()) {
                // 処理の中断を行う
                AppLog.logInfo(tag, "end readKeyExchangeParameter : " + checkState);
                return checkState;
            }

            String responseHex;
            try {
                final IxbeRaUtils.FetchResult fetchResult = IxbeRaUtils.fetchTcpResponse(512);
                if (fetchResult.resultType.isProcessFlag()) return fetchResult.resultType;
                responseHex = BinUtil.bytesToHex(fetchResult.data);
            } catch (IOException e) {
                return DFEProcessResultsType.RESULT_ERROR_STATUS_UNKNOWN;
            }

            final DFEProcessResultsType writeResult = DfeResponseParser.checkWriteAvailableResult(responseHex);
            if (writeResult == DFEProcessResultsType.RESULT_CONTINUE_STATUS_SUCCESS) {
                final DfeResponseParser.DfeAesResult result = DfeResponseParser.parseAesParam(responseHex, keyPair.getPrivate());
                // A decode failure returns before aesKey is assigned, so it stays null.
                if (result.resultType.isProcessFlag()) return result.resultType;
                aesKey = result.aesKey;
                return DFEProcessResultsType.RESULT_CONTINUE_STATUS_SUCCESS;
            } else if (writeResult.isProcessFlag()) {
                // 処理の中断を行う
                return writeResult;
            }

            // タイムアウト処理
            if (checkTimeout(startTime) == DFEServiceMessageType.POLLING_TIMEOUT_ERROR) {
                return DFEProcessResultsType.RESULT_ERROR_STATUS_TIMEOUT_3;
            }

            // 待機処理
            SystemClock.sleep(1000L);
        }
    }
    
    /**
     * Only the first call acts and passes GENERAL_CANCEL_STATUS_EXIST_KEY to handleResult at once;
     * later checkState calls pick the key or no-key cancel result from aesKey.
     */
    public void cancel() {
        if (!cancelled) {
            cancelled = true;
            handleResult(DFEProcessResultsType.GENERAL_CANCEL_STATUS_EXIST_KEY);
        }
    }

    public void pauseTransfer() {
        onPauseTransfer();
    }

    public void resumeTransfer() {
        onResumeTransfer();
    }

    /**
     * The saved state is read and cleared before the restore is tried, so it is used up even when
     * the restore fails; the result is only logged.
     */
    public final void restoreWifiConnection() {
        WifiOperator restoreWifi = WifiOperator.ofRestore(AppBean.getInstance().getSavedWifiState());
        AppBean.getInstance().clearSavedWifiState();

        WifiOperator.ConnectResult result = restoreWifi.restoreWifi();
        AppLog.logInfo(tag, "restoreWifi() result =>" + result);
    }

    abstract public void onResumeTransfer();

    /**
     * Sends the current status every 3 seconds until stopped. It sends "00" until startSending
     * switches it to "01". Neither value is terminal, so this thread never sets terminalStatusSent
     * itself.
     */
    public class FileStatusSender extends Thread {
        public final String tag = AppLog.formatTag("FileStatusSender");
        /**
         * Status sent each round; volatile so a switch made by startSending on another thread is
         * seen at the next send.
         */
        public volatile String currentType = "00";
        public volatile boolean stopped = false;
        public volatile DFEProcessResultsType lastResult;

        public DFEProcessResultsType getLastResult() {
            return this.lastResult;
        }

        public final void reportFailure(DFEProcessResultsType failedType) {
            handleResult(failedType);
        }

        public boolean isStopped() {
            return stopped;
        }

        public void startSending() {
            currentType = "01";
            AppLog.logInfo(tag, "=====startSending=====");
        }

        /**
         * Synchronized so notifyAll may be called and the flag change cannot fall between run's
         * stopped check and its wait; the notify cuts the 3-second wait short.
         */
        public synchronized void stopSending() {
            stopped = true;
            notifyAll();
            AppLog.logInfo(tag, "=====stopSending=====");
        }

        @Override
        public void run() {
            AppLog.logInfo(tag, "=====start Thread=====");
            // Each round sends, then waits up to 3000 ms. A stopping send result is reported
            // through handleResult and ends the thread, as does an interrupt; the re-check of
            // stopped under the lock keeps a stop made during the send from costing a full wait.
            while (!stopped) {
                AppLog.logInfo(tag, "=====sendFileStatus=====");
                lastResult = sendStatus(currentType);
                if (lastResult.isProcessFlag()) {
                    // 送信エラーが発生した場合
                    AppLog.logInfo(tag, "=====senderFailedShutdown=====");
                    reportFailure(lastResult);
                    break;
                }

                try {
                    synchronized (this) {
                        if (!stopped) {
                            AppLog.logInfo(tag, "=====wait start=====");
                            wait(3000L);
                            AppLog.logInfo(tag, "=====wait end=====");
                        } else {
                            AppLog.logInfo(tag, "=====stop break Thread=====");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    AppLog.logInfoWithError(tag, "", e);
                    return;
                }
            }
            AppLog.logInfo(tag, "=====end Thread=====");
        }
    }

    /**
     * Blocks until the sender thread has ended; an interrupt while waiting is only logged, and the
     * method returns without the join finishing.
     */
    public final void stopFileStatusThread() {
        AppLog.logInfo(tag, "=====start stopFileStatusThread=====");
        try {
            fileStatusSender.stopSending();
            fileStatusSender.join();
        } catch (InterruptedException e) {
            AppLog.logWarn(tag, "error type => " + e);
        }
        AppLog.logInfo(tag, "=====end stopFileStatusThread=====");
    }

    public void reportProgress() {
        this.listener.onProgress(transferCount, transferTotal);
    }

    /**
     * For appType "02" an empty save path is an error; other app types send whatever path was
     * returned. Any stopping result from sendCommand is passed back unchanged.
     */
    public final DFEProcessResultsType sendInitialRequest() {
        final String savePath = createSaveDirectory();
        if (("02".equals(this.appType)) && TextUtils.isEmpty(savePath)) {
            return DFEProcessResultsType.REQUEST_ERROR_STATUS_CREATE_DIRECTORY;
        }

        final String dfeParameter;
        try {
            // The confirm number must parse as an integer. Otherwise a NumberFormatException is
            // thrown out of this method.
            dfeParameter = DfeParameterBuilder.createDfeInitializeParameter(
                    appType,
                    Integer.valueOf(connectionConfirmNumber),
                    TalrovelHelper.getHalfFreeSpaceKb(),
                    (RSAPublicKey)keyPair.getPublic(),
                    savePath);
        } catch (UnsupportedEncodingException e) {
            return DFEProcessResultsType.REQUEST_ERROR_STATUS_UNKNOWN;
        }

        try {
            DFEProcessResultsType resultParameter = IxbeRaUtils.sendCommand(dfeParameter);
            if (resultParameter.isProcessFlag()) {
                AppLog.logError(tag, "writeToMemory failed!!!");
                return resultParameter;
            }
        } catch (IOException e) {
            return DFEProcessResultsType.REQUEST_ERROR_STATUS_UNKNOWN;
        }

        return DFEProcessResultsType.REQUEST_STATUS_SUCCESS;
    }
}
