/*
 * Runs a pre-scan session that only checks the card's connect reply and then reports finish, with
 * no directory, pause, resume or result handling of its own. setupNetwork binds the process to the
 * connected Wi-Fi network where the platform allows, runs runMainProcess, then removes the
 * binding. runMainProcess stops on a cancel or sender failure, then on a failed initialize, and
 * turns either into a listener message through onMessage.
 */
package app.print.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import app.util.AppLog;
import app.util.TimeMeasure;

import java.util.ArrayList;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.DFEProcessResultsType;
import jp.co.beltelio.mcopy.app.DFEServiceMessageType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.utils.WifiHelper;

public class PreScanService extends DfeService {

    public static final String TAG = AppLog.formatTag("PreScanService");

    public PreScanService(ArrayList<TalrovelDocument> documents, DfeListener listener, String appType, String dfeServiceType, String connectionConfirmNumber) {
        super(documents, listener, appType, dfeServiceType, connectionConfirmNumber);
    }

    @Override
    public String createSaveDirectory() {
        // An empty path; nothing in this class sends the initial request that would carry it.
        return "";
    }

    @Override
    public void handleResult(DFEProcessResultsType resultType) {

    }

    @Override
    public void setupNetwork() {
        // Below API 21 no binding is made and the work runs as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager)AppBean.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // 接続中のWifiネットワークを取得する
            Network network = WifiHelper.findConnectedNetwork(connectivityManager);
            // アクセスポイントと接続している場合
            if (network != null) {
                // API 23 and up uses bindProcessToNetwork and API 21 and 22 the older
                // process-network call; in both, the binding is cleared after the run only if one
                // is still set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // APIの切り替えのため、processBoundNetoworkをセットし処理を実行する
                    WifiHelper.bindProcessToNetwork(connectivityManager, network);
                    runMainProcess();
                    // バインドが残っている場合は解除する
                    if (connectivityManager.getBoundNetworkForProcess() != null) {
                        WifiHelper.bindProcessToNetwork(connectivityManager, null);
                    }
                }
                else {
                    // processBoundNetoworkをセットし処理を実行する
                    WifiHelper.setProcessNetwork(connectivityManager, network);
                    runMainProcess();
                    // 設定が残っている場合はnullをセットして解除する
                    if (WifiHelper.getProcessNetwork(connectivityManager) != null) {
                        WifiHelper.setProcessNetwork(connectivityManager, null);
                    }
                }
            }
            else {
                //Wifiネットワークが存在しないのため、アプリケーションを中断させる
                onMessage(DFEServiceMessageType.REQUEST_WIFI_NETWORK_FAILED);
            }
        }
        else {
            runMainProcess();
        }
    }

    @Override
    public void onPauseTransfer() {
    }

    @Override
    public void onResumeTransfer() {
    }

    /**
     * A failed state check or initialize goes through onMessage, which stops the sender, restores
     * Wi-Fi and notifies the listener; success only calls listener.onFinish and does none of
     * these.
     */
    public final void runMainProcess() {
        DFEProcessResultsType checkState = checkState();
        if (checkState.isProcessFlag()) {
            // 処理の中断を行う
            AppLog.logInfo(TAG, "end mainProcess : " + checkState);
            onMessage(checkState.getMessage());
            return;
        }

        TimeMeasure timeMeasure = TimeMeasure.start("start pre scan mainProcess", "mainProcess");
        AppLog.logInfo(TAG, "=====begin initialize=====");
        // Reads and judges the card's connect reply; its result type maps to the message type that
        // onMessage reports.
        DFEProcessResultsType initializeResult = initialize();

        if (initializeResult.isProcessFlag()) {
            // 処理の中断を行う
            AppLog.logWarn(TAG, "ERROR TYPE => " + initializeResult);
            onMessage(initializeResult.getMessage());
            return;
        }
        AppLog.logInfo(TAG, "=====end initialize=====");
        timeMeasure.interval("end initializeSequence");

        listener.onFinish();
        AppLog.logInfo(TAG, "=====end initializeSequence=====");
        timeMeasure.end("end pre scan main process");
    }
}
