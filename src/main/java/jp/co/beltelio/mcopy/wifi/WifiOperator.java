/*
 * Drives the device's Wi-Fi onto one target SSID and later puts it back the way it was, blocking
 * the calling thread until broadcasts or network callbacks report the outcome. connect saves the
 * current Wi-Fi state into AppBean and turns Wi-Fi on. Before Android Q it then scans, adds or
 * updates a configuration and enables it; from Q on it registers the network through WifiHelper
 * and issues a NetworkRequest. Each blocking step sets a waiting flag and calls wait on this
 * object, and WifiReceiver or the NetworkCallback clears the flag and calls notifyAll through the
 * synchronized on* methods. All waits share one 180000 ms budget counted from startTime. cancel
 * stops a run through the cancelled flag and an interrupt, while restoreWifi reconnects to the
 * saved SSID or sets the saved on/off state, and does nothing from Q on.
 */
package jp.co.beltelio.mcopy.wifi;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import app.model.PrintSettings;
import app.util.AppLog;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.utils.WifiHelper;

/**
 * Wi-Fi操作を行うクラス
 *
 */
public class WifiOperator {
    public static final String TAG = AppLog.formatTag("WifiOperator");

    /** コネクション結果 */
    public static class ConnectResult {
        /** コンストラクタ */
        public ConnectResult(WifiOperationResult result) {
            // Wraps one WifiOperationResult. Only SUCCESS, ERROR and MODIFY_ERROR have an is*
            // test, so callers compare result directly for CANCEL and NOT_FOUND_ERROR.
            this.result = result;
        }

        /** 結果 */
        public WifiOperationResult result;

        /** 設定成功 */
        public static ConnectResult success() {
            return new ConnectResult(WifiOperationResult.SUCCESS);
        }

        /** 設定エラー */
        public static ConnectResult error() {
            return new ConnectResult(WifiOperationResult.ERROR);
        }

        /** キャンセル */
        public static ConnectResult cancelled() {
            return new ConnectResult(WifiOperationResult.CANCEL);
        }

        /** 成功判定 */
        public boolean isSuccess() {
            return result == WifiOperationResult.SUCCESS;
        }

        /** エラー判定 */
        public boolean isError() {
            // Only ERROR counts here; MODIFY_ERROR, NOT_FOUND_ERROR and CANCEL all give false.
            return result == WifiOperationResult.ERROR;
        }

        /** 変更エラー判定 */
        public boolean isModifyError() {
            // MODIFY_ERROR reaches a ConnectResult when connectViaScan's third pass ended with a
            // failed updateNetwork on Android O or later.
            return result == WifiOperationResult.MODIFY_ERROR;
        }
    }

    /** 要求に対する結果 */
    public enum WifiOperationResult {
        /** 成功 */
        SUCCESS,
        /** キャンセル */
        CANCEL,
        /** 失敗 */
        ERROR,
        /** 未存在エラー */
        NOT_FOUND_ERROR,
        /** 変更エラー */
        MODIFY_ERROR,
    }

    /** BroadcastReceiver */
    public final WifiReceiver receiver = new WifiReceiver();

    /** 取り消しフラグ */
    public volatile boolean cancelled;

    /** connectを実行中のスレッド */
    public volatile Thread connectThread;

    /** スキャン結果待ち */
    public volatile boolean waitingScan;

    /** 切断待ち */
    public volatile boolean waitingDisable;

    /** 接続待ち */
    public volatile boolean waitingAvailable;

    /** 状態エラー */
    public volatile boolean stateError;

    /** 結果 */
    public WifiOperationResult lastResult;

    /** The callback of the last network request (Android 10 and later). */
    public ConnectivityManager.NetworkCallback networkCallback;

    /** 接続対象のSSID */
    public final String targetSsid;

    /** 接続対象のパスフレーズ */
    public final String passphrase;

    /** 復元時の設定 */
    public final PrintSettings.WifiSettings restoreSettings;

    /** 復元モード */
    public final boolean restore;

    /** 接続時間計測 */
    public long startTime;

    /**
     * スキャンモード
     * 接続対象のSSIDが既知の場合
     */
    public static WifiOperator ofTarget(String targetSsid, String passphrase) {
        // In scan mode, connect works toward targetSsid; a null or empty passphrase makes the
        // network be added as open, otherwise it is added with the passphrase.
        return new WifiOperator(targetSsid, passphrase);
    }

    /** 復元モード */
    public static WifiOperator ofRestore(PrintSettings.WifiSettings settings) {
        // In restore mode targetSsid stays null, so connect on this operator stops at its
        // empty-target check, and connectNetwork only enables the network without waiting.
        return new WifiOperator(settings);
    }

    public WifiOperator(String targetSsid, String passphrase) {
        this.targetSsid = targetSsid;
        this.passphrase = passphrase;
        // restoreSettings is null here, so restoreConnection throws on this operator and
        // restoreWifi logs that no restore is needed.
        this.restoreSettings = null;
        //復元しない
        this.restore = false;
    }

    public WifiOperator(PrintSettings.WifiSettings settings) {
        // A null targetSsid makes WifiReceiver.onStateChanged return at once, so network-state
        // broadcasts never wake a wait on this operator.
        this.targetSsid = null;
        this.passphrase = null;
        this.restoreSettings = settings;
        //復元する
        this.restore = true;
    }

    /** Wi-Fi接続 */
    public ConnectResult connect() {
        //開始時間の記録
        startTime = System.currentTimeMillis();
        //SSIDの存在チェック
        if (TextUtils.isEmpty(targetSsid)) {
            //異常
            AppLog.logWarn(TAG, "TargetSSID EMPTY");
            //異常
            return buildErrorResult();
        }
        //現在のWi-Fi情報の取得
        String currentSSID = WifiHelper.getCurrentSsid();

        // The state is read before Wi-Fi is touched, so the WifiSettings built below records what
        // to return to. The finally block stores it in AppBean even when the attempt fails or is
        // cancelled, but not after the empty-target return above.
        AppLog.logInfo(TAG, "currentSSID=>" + currentSSID);
        //WifiSettingオブジェクト作成
        PrintSettings.WifiSettings wifiSettings =
                new PrintSettings.WifiSettings(WifiHelper.isWifiEnabled(), currentSSID);

        // This stays null only if an exception escapes the try block; the finally block then skips
        // the SSID check and the exception propagates.
        ConnectResult connectResult = null;

        // The thread is published so that cancel, called from another thread, can interrupt it
        // while it sleeps or waits. The finally block clears it, so a later cancel cannot
        // interrupt this thread after connect has returned.
        connectThread = Thread.currentThread();
        try {
            // Before Q, scanAndWait, connectAndWaitAvailable and disableNetworkAndWait are woken
            // through WifiReceiver, so it must be registered before the first wait. From Q on, the
            // NetworkCallback created in requestAndWait does the waking instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                //ブロードキャストレシーバ登録
                registerReceiver();
            }
            //Wi-Fi有効化
            if (!WifiHelper.setWifiEnabled(true)) {
                //異常
                connectResult = ConnectResult.error();
                //error
                PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_CAN_NOT_ON);
                return connectResult;
            }
            //キャンセルされたかチェック
            if (cancelled) {
                //キャンセル
                connectResult = ConnectResult.cancelled();
                return connectResult;
            }
            //制限時間を超えたかチェック
            if (isTimedOut()) {
                //異常
                connectResult = buildErrorResult();
                // buildErrorResult records the system-other error for the current service type
                // rather than a Wi-Fi error.
                return connectResult;
            }
            //Wi-Fi接続
            WifiOperationResult result = null;
            // Before Q the target must appear in a scan and is enabled by network id. From Q on
            // the network is registered and a NetworkRequest is made, with no scan.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                result = connectViaScan();
            } else {
                result = connectViaSuggestion();
            }
            // This is the only path that leaves the try block without a return, so only here can
            // the finally block still replace a SUCCESS with an error.
            connectResult = new ConnectResult(result);
        } finally {
            connectThread = null;
            //処理前のWi-Fi設定を保持
            AppBean.getInstance().setAppWifiSettings(wifiSettings);
            // This uses the same version test as the registration, so the receiver is unregistered
            // only when it was registered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                //ブロードキャストレシーバ解除
                unregisterReceiver();
            }

            //現在接続中のSSIDに変更があるかチェックを行う
            if (connectResult != null && connectResult.isSuccess()) {
                AppLog.logInfo(TAG, "現在接続中のWi-Fi => " + WifiHelper.getCurrentSsid());
                // A SUCCESS is checked again against the SSID the device is on now. A mismatch
                // becomes ERROR with WIFI_ERR_CONNECT_CAN_NOT_GET_IP_ADDRESS.
                if (!WifiHelper.isConnectedTo(targetSsid)) {
                    //SSIDが異なる場合
                    connectResult = ConnectResult.error();
                    //talrovelErrorSetting
                    PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_CONNECT_CAN_NOT_GET_IP_ADDRESS);
                }
            }
        }

        return connectResult;
    }

    /** 復元設定（無線LAN設定を復元する） */
    public ConnectResult restoreWifi() {
        //Androidバージョンチェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Q以降は何もしない
            return ConnectResult.success();
        }

        //開始時間の記録
        startTime = System.currentTimeMillis();

        //復元設定があるかチェック
        if (restoreSettings != null) {
            //現在の接続中のSSIDを取得
            String currentSSID = WifiHelper.getCurrentSsid();
            //Wi-Fiの状態
            boolean wifiEnabled = WifiHelper.isWifiEnabled();

            // startTime was reset above, so the restore gets its own 180000 ms budget. Restoring
            // is needed when either the SSID or the on/off state differs. For example, saved
            // enabled=true with ssid "Home" while the device sits on the target gives a reconnect;
            // saved enabled=false with Wi-Fi now on makes Wi-Fi switch off.
            AppLog.logInfo(TAG, "currentSSID=>" + currentSSID);
            AppLog.logInfo(TAG, "wifiEnabled=>" + wifiEnabled);
            AppLog.logInfo(TAG, "RestoreSettings.ssid=>" + restoreSettings.ssid);
            AppLog.logInfo(TAG, "RestoreSettings.wifiEnable=>" + restoreSettings.enabled);

            //現在接続中のSSIDと処理前の接続中のSSIDが不一致の場合SSIDとWi-Fi状態を復元する
            if (!currentSSID.equals(restoreSettings.ssid)
                    || wifiEnabled != restoreSettings.enabled) {//処理前と処理後のWi-Fi状態が不一致の場合
                // The receiver is registered only before Q, since restoreWifi returned earlier on
                // Q and later; finally always unregisters it.
                try {
                    //ブロードキャストレシーバ登録
                    registerReceiver();
                    //処理前Wi-Fiオン、かつSSIDが非空の場合
                    if (restoreSettings.enabled && !restoreSettings.ssid.isEmpty()) {
                        // The reconnect happens only when Wi-Fi was on and an SSID was saved.
                        // Wi-Fi is turned on first, before restoreConnection scans for the saved
                        // SSID.
                        AppLog.logInfo(TAG, "restoreWifi() reconnect wifi");
                        //WiFiのオン
                        if (!WifiHelper.setWifiEnabled(true)) {
                            //異常
                            return ConnectResult.error();
                        }
                        //キャンセルされたかチェック
                        if (cancelled) {
                            //キャンセル
                            return ConnectResult.cancelled();
                        }
                        //Wi-Fi接続
                        return restoreConnection();
                    } else {
                        //処理前Wi-Fiの状態に復元
                        if (!WifiHelper.setWifiEnabled(restoreSettings.enabled)) {
                            //異常
                            return ConnectResult.error();
                        }
                        // This branch covers Wi-Fi saved as off, or on with an empty SSID. Only
                        // the on/off state is set back, with no reconnect and no wait here.
                        return ConnectResult.success();
                    }
                } finally {
                    //ブロードキャストレシーバ解除
                    unregisterReceiver();
                }
            }
        }
        // This is reached when both the SSID and the on/off state match, or when no
        // restoreSettings exist.
        AppLog.logInfo(TAG, "restoreWifi() operation not needed");
        return ConnectResult.success();
    }

    /** 取り消し */
    public void cancel() {
        // connectThread is set only by connect, so during restoreWifi a cancel only raises the
        // flag. restoreWifi sees it at its own check after Wi-Fi is turned on.
        AppLog.logInfo(TAG, "cancel");
        // cancelled is volatile, so the connecting thread sees it at its next check. Interrupting
        // that thread, not the caller's, ends a wait in progress.
        cancelled = true;
        // The field is read once into a local so the null check and the interrupt use the same
        // thread even if connect clears the field in between.
        Thread thread = connectThread;
        if (thread != null) {
            AppLog.logInfo(TAG, "connectThread.interrupt()");
            thread.interrupt();
        }
    }

    /** ネットワークコールバックの生成（Android10以降の場合） */
    public final ConnectivityManager.NetworkCallback createNetworkCallback() {
        // Each callback forwards to a synchronized on* method. A callback that arrives while
        // requestAndWait still holds the monitor therefore blocks until wait releases it, and is
        // not lost.
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // The process is bound to this network before the waiting thread is woken, so its
                // traffic after requestAndWait returns already goes through the network.
                getConnectivityManager().bindProcessToNetwork(network);
                notifyAvailable(WifiOperator.this);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                notifyLost(WifiOperator.this);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                notifyUnavailable(WifiOperator.this);
            }
        };
    }

    /** Wi-Fi接続（Android10以降の場合） */
    @TargetApi(Build.VERSION_CODES.Q)
    public final WifiOperationResult connectViaNetworkRequest() {

        // This blocks for up to the remaining budget. NOT_FOUND_ERROR from onUnavailable is turned
        // into ERROR below, so it never leaves this method.
        WifiOperationResult result = requestAndWait();
        if (result != WifiOperationResult.SUCCESS) {
            // A failed or cancelled request is released, so it neither stays pending nor binds the
            // process later; a successful one is kept while the device is in use.
            getConnectivityManager().unregisterNetworkCallback(networkCallback);
            // hasOtherCompanyNetworkInScan decides which of the two scan errors is recorded as the
            // last error.
            if (result == WifiOperationResult.NOT_FOUND_ERROR) {
                //scanでエラーの場合
                if (WifiHelper.hasOtherCompanyNetworkInScan()) {
                    //他社SSIDが検索された場合
                    PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_SCAN_FOUND_OTHER_COMPANY);
                } else {
                    //SSIDが検索されない場合
                    PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_SCAN_711_NOT_SUCCESS);
                }
                result = WifiOperationResult.ERROR;
            } else {
                // ERROR, CANCEL and a timeout all record WIFI_ERR_CAN_NOT_CONNECT_711 here and
                // keep their own result value.
                PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_CAN_NOT_CONNECT_711);
            }
        }
        return result;
    }

    /** Wi-Fi接続（Android９までの場合） */
    public final WifiOperationResult connectViaScan() {

        final String currentSSID = WifiHelper.getCurrentSsid();
        AppLog.logInfo(TAG, "CURRENT_SSID => " + currentSSID);
        AppLog.logInfo(TAG, "TARGET_SSID  => " + targetSsid);
        //接続対象のnetworkId
        int networkId = -1;
        WifiOperationResult result = WifiOperationResult.ERROR;
        // The loop makes up to three passes. A pass that fails at scanning, adding or updating
        // moves on to the next one, and result holds the outcome of the last pass run. For
        // example, scan fails, scan fails, then the scan lists the target: SUCCESS comes on pass
        // three after two 5000 ms pauses.
        for (int scanRetryCount = 0; scanRetryCount < 3; scanRetryCount++) {

            //キャンセルされたチェック
            if (cancelled) {
                //キャンセル
                return WifiOperationResult.CANCEL;
            }
            //制限時間を超えたかチェック
            if (isTimedOut()) {
                //異常
                return reportConnectError();
            }

            // Passes two and three start with a 5000 ms pause. An interrupt from cancel only ends
            // the pause early: the exception clears the interrupt status and is only logged, so
            // the cancel is noticed by the cancelled check on the next pass or after the loop.
            if (scanRetryCount > 0) {
                //1回目以降は一定時間待ち
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    AppLog.logInfoWithError(TAG, "connectTargetSSID Interrupted", e);
                }
            }
            //スキャン開始～SSID探索
            result = scanAndWait();
            // Each failed scan records WIFI_ERR_SCAN_711_NOT_SUCCESS, which a later pass may
            // overwrite.
            if (result != WifiOperationResult.SUCCESS) {
                //検索失敗
                PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_SCAN_711_NOT_SUCCESS);
                AppLog.logInfo(TAG, "result scan Wi-Fi : " + result);
                continue;
            } else {
                //スキャン結果内に接続先のSSIDが見つかった場合の処理
                WifiConfiguration config = WifiHelper.findConfiguration(targetSsid);
                // When no configuration exists for the target, one is added: open when passphrase
                // is null or empty, otherwise with the passphrase. A result of -1 means the add
                // failed and ends the pass with ERROR.
                if (config == null) {
                    //SSIDの未登録
                    AppLog.logInfo(TAG, "New Register WifiConfiguration");
                    //SSIDを登録
                    if (TextUtils.isEmpty(passphrase)) {
                        networkId = WifiHelper.addOpenNetwork(targetSsid);
                    } else {
                        networkId = WifiHelper.connectToNetwork(targetSsid, passphrase);
                    }
                    if (networkId == -1) {
                        AppLog.logInfo(TAG, "waitForConnectTargetSSID ADD_NETWORK_FAILURE");
                        result = WifiOperationResult.ERROR;
                        continue;
                    }
                } else {
                    //登録済み
                    AppLog.logInfo(TAG, "Found WifiConfiguration");
                    // An existing configuration supplies the network id. From Android O on it is
                    // written back with updateNetwork, whose returned id replaces it, and -1 ends
                    // the pass with MODIFY_ERROR.
                    networkId = config.networkId;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //登録済みの設定を更新する
                        WifiManager wifiManager =
                                (WifiManager) AppBean.getContext().getApplicationContext()
                                        .getSystemService(Context.WIFI_SERVICE);
                        networkId = wifiManager.updateNetwork(config);
                        if (networkId == -1) {
                            //失敗の場合
                            AppLog.logInfo(TAG, "connectTargetSSID UPDATE_NETWORK_FAILURE");
                            result = WifiOperationResult.MODIFY_ERROR;
                            continue;
                        }
                    }
                }
                //スキャン結果に対象SSIDがあるか確認
                result = WifiOperationResult.ERROR;
                // A successful scan is not enough: the target must appear in the scan list,
                // otherwise the pass ends with ERROR and the loop runs again.
                if (WifiHelper.isSsidInScanList(targetSsid)) {
                    result = WifiOperationResult.SUCCESS;
                    break;
                }
                AppLog.logInfo(TAG, "out of range SSID : " + targetSsid);
                // Only the third pass (index 2) records the final scan error.
                if (scanRetryCount == 3 - 1) {
                    //最終的な接続も失敗のときはエラーをセットする
                    if (WifiHelper.hasOtherCompanyNetworkInScan()) {
                        PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_SCAN_FOUND_OTHER_COMPANY);
                    } else {
                        PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_SCAN_711_NOT_SUCCESS);
                    }
                }
            }
        }

        // This is reached after a break on SUCCESS or after all three passes. Only a SUCCESS gets
        // the last cancel and time checks and the connect.
        if (result != WifiOperationResult.SUCCESS) {
            //接続先SSID探索の結果が失敗の場合
            AppLog.logInfo(TAG, "result retry search target ssid : " + result);
        } else {
            //キャンセルされたチェック
            if (cancelled) {
                //キャンセル
                return WifiOperationResult.CANCEL;
            }
            //制限時間を超えたかチェック
            if (isTimedOut()) {
                //異常
                return reportConnectError();
            }
            // networkId comes from the pass that succeeded: either the newly added network or the
            // existing configuration's id.
            AppLog.logInfo(TAG, "start connect networkId =>" + networkId);
            //見つかった対象SSIDに対して接続する
            result = connectNetwork(networkId);
            AppLog.logInfo(TAG, "end connect => " + result);
        }

        return result;
    }

    /** Wi-Fi接続（Android10以降の場合） */
    public final WifiOperationResult connectViaSuggestion() {
        final String currentSSID = WifiHelper.getCurrentSsid();
        AppLog.logInfo(TAG, "CURRENT_SSID => " + currentSSID);
        AppLog.logInfo(TAG, "TARGET_SSID  => " + targetSsid);
        //接続対象のnetworkId
        int networkId = -1;
        WifiOperationResult result = WifiOperationResult.ERROR;
        // The loop makes up to three registration attempts, with 5000 ms pauses between them and
        // no scan. The first id other than -1 stops the loop, and the id is used only for that
        // test. An interrupt during a pause is handled as in connectViaScan.
        for (int scanRetryCount = 0; scanRetryCount < 3; scanRetryCount++) {
            //キャンセルされたチェック
            if (cancelled) {
                //キャンセル
                return WifiOperationResult.CANCEL;
            }
            //制限時間を超えたかチェック
            if (isTimedOut()) {
                //異常
                return reportConnectError();
            }
            if (scanRetryCount > 0) {
                //1回目以降は一定時間待ち
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    AppLog.logInfoWithError(TAG, "connectTargetSSID Interrupted", e);
                }
            }

            if (TextUtils.isEmpty(passphrase)) {
                networkId = WifiHelper.addOpenNetwork(targetSsid);
            } else {
                networkId = WifiHelper.connectToNetwork(targetSsid, passphrase);
            }
            if (networkId != -1) {
                AppLog.logInfo(TAG, "new register WifiNetworkSuggestion");
                result = WifiOperationResult.SUCCESS;
                break;
            } else {
                AppLog.logInfo(TAG, "settingSSID ADD_NETWORK_FAILURE");
                result = WifiOperationResult.ERROR;
            }
        }

        // After three failed registrations the result is ERROR, and no last error is recorded in
        // this method.
        if (result != WifiOperationResult.SUCCESS) {
            AppLog.logInfo(TAG, "result register network suggestion : " + result);
        } else {
            //キャンセルされたチェック
            if (cancelled) {
                //キャンセル
                return WifiOperationResult.CANCEL;
            }
            //制限時間を超えたかチェック
            if (isTimedOut()) {
                //異常
                return reportConnectError();
            }
            AppLog.logInfo(TAG, "start connect");
            // The cancel and time checks just above run once more because up to two 5000 ms pauses
            // may have passed.
            result = connectViaNetworkRequest();
            AppLog.logInfo(TAG, "end connect => " + result);
        }

        return result;
    }

    /** 復元操作 */
    public final ConnectResult restoreConnection() {

        // Only operators built by ofRestore have restoreSettings; calling this on one from
        // ofTarget throws.
        if (restoreSettings == null) {
            throw new NullPointerException("RestoreSettings must not be null!");
        }

        // The saved SSID must already have a configuration with a valid id. The restore never adds
        // a network, so a missing configuration is an error.
        WifiConfiguration config = WifiHelper.findConfiguration(restoreSettings.ssid);
        if (config != null && config.networkId != -1) {
            //スキャンの実行
            final WifiOperationResult result = scanAndWait();
            //scan Wi-Fi status log info
            AppLog.logInfo(TAG, "waitForScanResultAvailable WifiOperationResult =>" + result);
            // Only CANCEL and ERROR stop here. SUCCESS goes on, including a scan wait that ran out
            // its 20000 ms cap without a broadcast.
            if (result == WifiOperationResult.CANCEL) {
                //キャンセル
                return ConnectResult.cancelled();
            } else if (result == WifiOperationResult.ERROR) {
                return ConnectResult.error();
            }
            //スキャン結果内に親機のSSIDが見つかった場合の処理
            AppLog.logInfo(TAG, "start ResoreWifiConnection");
            // Because restore is true, connectNetwork only calls enableNetwork and does not wait
            // for the connection.
            WifiOperationResult restoreResult = connectNetwork(config.networkId);
            AppLog.logInfo(TAG, "end ResoreWifiConnection => " + restoreResult);
            return new ConnectResult(restoreResult);
        } else {
            AppLog.logInfo(TAG, "restoreConfig is null");
            return ConnectResult.error();
        }
    }

    /** 接続操作 */
    public final WifiOperationResult connectNetwork(int networkId) {
        // Restore mode skips the disconnect and the wait; the result is just whether enableNetwork
        // was accepted.
        if (restore) {
            return WifiHelper.enableNetwork(networkId) ? WifiOperationResult.SUCCESS : WifiOperationResult.ERROR;
        }
        // Before Android O the current network is disabled and its disconnect awaited first; from
        // O on the target is enabled directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //切断待ち
            WifiOperationResult result = disableNetworkAndWait();
            if (result != WifiOperationResult.SUCCESS) {
                //接続エラー
                PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_CAN_NOT_CONNECT_711);
                return result;
            }
        }
        //接続と接続待ち
        WifiOperationResult result = connectAndWaitAvailable(networkId);
        // Both failure paths, CANCEL included, record WIFI_ERR_CAN_NOT_CONNECT_711.
        if (result != WifiOperationResult.SUCCESS) {
            //接続エラー
            PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_CAN_NOT_CONNECT_711);
        }
        return result;
    }

    /** 接続操作＆接続待ち(同期ブロック) */
    public final synchronized WifiOperationResult connectAndWaitAvailable(int networkId) {
        // The method holds this object's monitor, and wait releases it so the synchronized
        // onAvailable or onWifiStateChanged can run and call notifyAll.
        if (!WifiHelper.enableNetwork(networkId)) {
            AppLog.logInfo(TAG, "connectWifi failed");
            return WifiOperationResult.ERROR;
        }
        //AvailableWiFi待ち
        try {
            AppLog.logInfo(TAG, "wait AvailableWifi start");
            // onAvailable clears this flag before notifyAll. onWifiStateChanged leaves it set and
            // raises stateError instead.
            waitingAvailable = true;
            long timeout = getRemainingTimeout();
            // If less than 1 ms is left, the budget is spent. wait(0) would block with no limit,
            // and a negative value makes wait throw IllegalArgumentException.
            if (timeout < 1) {
                return WifiOperationResult.ERROR;
            }
            // The wait lasts the whole remaining budget, so running out normally makes isTimedOut
            // true and the method returns ERROR; a notify ends the wait earlier.
            wait(timeout);
            //接続タイムアウトのチェック
            if (isTimedOut()) {
                //既定のタイムアウト時間を超えている場合はエラーとして終了
                return WifiOperationResult.ERROR;
            }
            // stateError is set by onWifiStateChanged when Wi-Fi leaves the enabled state during
            // the wait, and it is what turns a wakeup into ERROR.
            waitingAvailable = false;
            AppLog.logInfo(TAG, "wait AvailableWifi end");
            // If the message was sent by the broadcastReceiver.
            return !stateError ? WifiOperationResult.SUCCESS : WifiOperationResult.ERROR;
        } catch (InterruptedException e) {
            // We were interrupted externally.
            AppLog.logInfoWithError(TAG, "AvailableWifi Interrupted", e);
            // If we were interrupted externally, it may be due to the cancel operation.
            if (cancelled) {
                return WifiOperationResult.CANCEL;
            } else {
                return WifiOperationResult.ERROR;
            }
        }
    }

    /** ネットワーク無効化と切断待ち(同期ブロック) */
    public final synchronized WifiOperationResult disableNetworkAndWait() {
        // This is used only before Android O, by connectNetwork. If the current SSID has no
        // configuration there is nothing to disable, so the step counts as success.
        WifiConfiguration config = WifiHelper.findConfiguration(WifiHelper.getCurrentSsid());
        if (config == null) {
            return WifiOperationResult.SUCCESS;
        }
        //ネットワークの無効化
        if (!WifiHelper.disableNetwork(config.networkId)) {
            AppLog.logInfo(TAG, "disableNetwork failed");
            return WifiOperationResult.ERROR;
        }
        try {
            AppLog.logInfo(TAG, "wait DisableNetwork start");
            // The wait is woken by onDisableNetwork once WifiReceiver sees
            // WifiHelper.isDisconnected, or by onWifiStateChanged with stateError if Wi-Fi leaves
            // the enabled state.
            waitingDisable = true;
            long timeout = getRemainingTimeout();
            if (timeout < 1) {
                return WifiOperationResult.ERROR;
            }
            wait(timeout);
            //接続タイムアウトのチェック
            if (isTimedOut()) {
                //既定のタイムアウト時間を超えている場合はエラーとして終了
                return WifiOperationResult.ERROR;
            }
            waitingDisable = false;
            AppLog.logInfo(TAG, "wait DisableNetwork end");
            // If the message was sent by the broadcastReceiver.
            return !stateError ? WifiOperationResult.SUCCESS : WifiOperationResult.ERROR;
        } catch (InterruptedException e) {
            // We were interrupted externally.
            AppLog.logInfoWithError(TAG, "DisableNetwork Interrupted", e);
            // If we were interrupted externally, it may be due to the cancel operation.
            if (cancelled) {
                return WifiOperationResult.CANCEL;
            } else {
                return WifiOperationResult.ERROR;
            }
        }
    }

    /**
     * リクエストのリクエストと接続待ち(同期ブロック)
     * wait for available Wi-Fi.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public final synchronized WifiOperationResult requestAndWait() {
        // The request is built from targetSsid and passphrase via WifiHelper. requestNetwork is
        // called while the monitor is held, so callbacks run their synchronized handlers only
        // after wait releases it.
        NetworkRequest request = WifiHelper.createNetworkRequest(targetSsid, passphrase).build();
        ConnectivityManager connectivityManager = getConnectivityManager();
        // lastResult is reset before each request so that only a callback during this wait can
        // change it. onUnavailable sets NOT_FOUND_ERROR, onLost sets ERROR, and onAvailable leaves
        // it at SUCCESS.
        lastResult = WifiOperationResult.SUCCESS;
        // The callback is kept in the field so connectViaNetworkRequest can unregister this exact
        // callback on failure; each call replaces the previous one.
        networkCallback = createNetworkCallback();
        connectivityManager.requestNetwork(request, networkCallback);
        //AvailableWiFi待ち
        try {
            AppLog.logInfo(TAG, "wait AvailableWifi start");
            waitingAvailable = true;
            long timeout = getRemainingTimeout();
            if (timeout < 1) {
                return WifiOperationResult.ERROR;
            }
            wait(timeout);
            //コールバックの結果のチェック
            if (lastResult != WifiOperationResult.SUCCESS) {
                // A callback's failure is returned before the time check, so an unavailable
                // network is told apart from a plain timeout.
                return lastResult;
            }
            //接続タイムアウトのチェック
            if (isTimedOut()) {
                //既定のタイムアウト時間を超えている場合はエラーとして終了
                return WifiOperationResult.ERROR;
            }
            waitingAvailable = false;
            AppLog.logInfo(TAG, "wait AvailableWifi end");
            // If the message was sent by the broadcastReceiver.
            return !stateError ? WifiOperationResult.SUCCESS : WifiOperationResult.ERROR;
        } catch (InterruptedException e) {
            // We were interrupted externally.
            AppLog.logInfoWithError(TAG, "AvailableWifi Interrupted", e);
            // If we were interrupted externally, it may be due to the cancel operation.
            if (cancelled) {
                return WifiOperationResult.CANCEL;
            } else {
                return WifiOperationResult.ERROR;
            }
        }
    }

    /**
     * Scan開始指示と接続先SSID待ち(同期ブロック)
     * wait for scanResult Available.
     *
     * @return wait結果
     */
    public final synchronized WifiOperationResult scanAndWait() {
        //Scan開始
        if (!WifiHelper.startScan()) {
            AppLog.logInfo(TAG, "startScan failed");
            return WifiOperationResult.ERROR;
        }
        //ScanResult待ち
        try {
            AppLog.logInfo(TAG, "wait ScanResult start");
            // The wait is woken by onScanResultsAvailable when WifiReceiver gets scan results.
            // onWifiStateChanged does not wake it, because it checks only waitingDisable and
            // waitingAvailable.
            waitingScan = true;
            // Each scan wait is capped at 20000 ms. For example, 30000 ms into the attempt the
            // wait is 20000 ms; if no broadcast comes, wait ends at 50000 ms, isTimedOut is false,
            // and SUCCESS is returned unless stateError is set.
            long timeout = getWaitTimeout();
            if (timeout < 1) {
                return WifiOperationResult.ERROR;
            }
            AppLog.logInfo(TAG, "wait ScanResult time : " + timeout);
            wait(timeout);
            //接続タイムアウトのチェック
            if (isTimedOut()) {
                //既定のタイムアウト時間を超えている場合はエラーとして終了
                return WifiOperationResult.ERROR;
            }
            waitingScan = false;
            AppLog.logInfo(TAG, "wait ScanResult end");
            // If the message was sent by the broadcastReceiver.
            return !stateError ? WifiOperationResult.SUCCESS : WifiOperationResult.ERROR;
        } catch (InterruptedException e) {
            // We were interrupted externally.
            AppLog.logInfoWithError(TAG, "ScanResultAvailable Interrupted", e);
            // If we were interrupted externally, it may be due to the cancel operation.
            if (cancelled) {
                return WifiOperationResult.CANCEL;
            } else {
                return WifiOperationResult.ERROR;
            }
        }
    }

    /** ConnectivityManagerの取得 */
    public final ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) AppBean.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * ブロードキャストレシーバ登録（Android９以前の場合）
     */
    public final void registerReceiver() {
        // ブロードキャストレシーバ登録
        IntentFilter filter = new IntentFilter();
        // Only the network-state, scan-results and Wi-Fi-state actions are dispatched in
        // WifiReceiver.onReceive. Each registration must be matched by exactly one
        // unregisterReceiver call.
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        AppBean.getContext().registerReceiver(receiver, filter);
    }

    /**
     * ブロードキャストレシーバ解除（Android９以前の場合）
     */
    public final void unregisterReceiver() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this must stay paired with registerReceiver.
        AppBean.getContext().unregisterReceiver(receiver);
    }

    /** 対象SSIDの接続待ちインターバル */
    public final long getWaitTimeout() {
        // The result is the smaller of the remaining time and 20000 ms. For example, 170000 ms
        // elapsed leaves 10000 ms, so the scan wait is 10000 ms; past 180000 ms the value is
        // negative, and callers treat anything below 1 as ERROR.
        long timeRemains = getRemainingTimeout();
        //毎回の待ち時間
        if (timeRemains >= 20000L) {
            return 20000L;
        } else {
            return timeRemains;
        }
    }

    /** Wi-Fi接続の残り時間 */
    public final long getRemainingTimeout() {
        //接続にかかっている時間
        long passedTime = System.currentTimeMillis() - startTime;
        //残り時間
        long timeRemains = 180000L - passedTime;
        //log
        AppLog.logInfo(TAG, "最大待ち時間 : " + timeRemains);

        // The remaining time is 180000 ms minus the time since startTime, so it turns negative
        // once the budget is spent.
        return timeRemains;
    }

    /** Wi-Fiタイムアウト判定 */
    public final boolean isTimedOut() {
        //接続にかかっている時間
        long passedTime = System.currentTimeMillis() - startTime;
        //Log
        AppLog.logInfo(TAG, "Wi-Fi自動接続経過時間 : " + passedTime);
        //時間判定
        if (passedTime >= 180000L) {
            //制限時間を超えているので失敗
            AppLog.logError(TAG, "WIFI_CONNECT_TIMEOUT!!!");
            // A run ends at exactly 180000 ms elapsed; getRemainingTimeout returns 0 at that
            // moment, so the two checks agree.
            return true;
        } else {
            return false;
        }
    }

    /** 接続エラーをセットする */
    public final WifiOperationResult reportConnectError() {
        // The service type in AppBean selects between the scan and print system-other errors; any
        // type other than SCAN, null included, gets the print error.
        if (ServiceType.SCAN.equals(AppBean.getInstance().getServiceType())) {
            PrintSettings.setLastError(Constant.TalrovelErrorType.SCAN_ERR_SYSTEM_OTHER);
        } else {
            PrintSettings.setLastError(Constant.TalrovelErrorType.PRINT_ERR_SYSTEM_OTHER);
        }
        return WifiOperationResult.ERROR;
    }

    /**
     * 接続エラーのConnectResultを生成
     * @return 接続エラーのConnectResult
     */
    public final ConnectResult buildErrorResult() {
        // This is used where connect stops before the connect step: an empty target or a spent
        // budget.
        return new ConnectResult(reportConnectError());
    }

    /** Wi-Fi状態監視クラス */
    public class WifiReceiver extends BroadcastReceiver {
        /** ログ用識別タグ */
        public final String tag = AppLog.formatTag("WifiReceiver");

        /** コンストラクタ */
        public WifiReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            AppLog.logInfo(tag, "###onReceive###");

            if (intent == null) {
                AppLog.logError(tag, "Intent is NULL");
                return;
            }

            String action = intent.getAction();
            AppLog.logInfo(tag, "action => " + action);

            // The resultsUpdated extra is tested before the action, so any intent carrying it as
            // true is handled as a scan result whatever its action.
            if (intent.getBooleanExtra("resultsUpdated", false) ||
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                onScanResultsAvailable(intent);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                onStateChanged(intent);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                onWifiStateChangedAction(intent);
            }
        }

        /**
         * Wi-Fi状態変更
         * @param intent intent
         */
        public final void onWifiStateChangedAction(Intent intent) {
            AppLog.logInfo(tag, "##### receiveWifiStateChangedAction #####");
            // A missing EXTRA_WIFI_STATE gives -10000, which is not WIFI_STATE_ENABLED, so
            // onWifiStateChanged treats it like Wi-Fi going off.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -10000);
            AppLog.logInfo(tag, "wifiState=>" + wifiState);
            notifyWifiState(WifiOperator.this, wifiState);
        }

        /**
         * Wi-FiSSIDの接続状態の変更通知（Android９以前の場合）
         * @param intent intent
         */
        public final void onStateChanged(Intent intent) {

            //対象のSSIDがない場合
            if (getTargetSsid(WifiOperator.this) == null) {
                // Operators from ofRestore have no target, so their network-state broadcasts stop
                // here.
                return;
            }
            AppLog.logInfo(tag, "###receiveStateChangedAction###");
            NetworkInfo nwInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (nwInfo != null) {
                //現在接続中のWi-FiのSSIDを取得
                final String currentSSID = WifiHelper.getCurrentSsid();
                AppLog.logInfo(tag, "getCurrentSSID => " + currentSSID);
                // The disconnect check comes before the restore test and the SSID match, because a
                // disable wait concerns the old network, not the target.
                if (isWaitingDisable(WifiOperator.this)) {
                    if (WifiHelper.isDisconnected()) {
                        notifyDisableNetwork(WifiOperator.this);
                    }
                }
                //復元モードの場合は、接続先の確認は行わない
                if (restore) {
                    //復元の場合は判定なし
                    return;
                }
                //接続先ssidと現在接続中のSSIDが一致し、接続状態の場合
                if (getTargetSsid(WifiOperator.this).equals(currentSSID)) {
                    // A connected broadcast wakes the wait only when the current SSID from
                    // WifiHelper equals targetSsid exactly; a connection to any other network
                    // leaves the wait running.
                    if (nwInfo.isConnected()) {
                        if (isWaitingAvailable(WifiOperator.this)) {
                            notifyAvailable(WifiOperator.this);
                        }
                    }
                }
            } else {
                // 接続状態の取得に失敗
                AppLog.logError(tag, "nwInfo is NULL");
            }
        }

        /**
         * Wi-Fi SSIDリスト取得完了（Android９以前の場合）
         * @param intent intent
         */
        public final void onScanResultsAvailable(Intent intent) {
            AppLog.logInfo(tag, "##### receiveScanResultsAvailableAction #####");
            // Results that arrive when no scan wait is pending are dropped. This check reads the
            // volatile flag without the monitor, and the synchronized handler checks it again.
            if (isWaitingScan(WifiOperator.this)) {
                notifyScanResult(WifiOperator.this);
            }
        }

    }

    /** WiFi有効化状態変更 */
    public final synchronized void onWifiStateChanged(int wifiState) {

        // Any state other than WIFI_STATE_ENABLED, such as disabling or unknown, fails a pending
        // disable or available wait; a pending scan wait is not touched.
        AppLog.logInfo(TAG, "onWifiStateChanged wifiState : " + wifiState);

        // 待ち状態の判定
        if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
            // Wi-Fi 無効の場合、かつSSID切断待ちまたは SSID有効化待ちの場合
            if (waitingDisable || waitingAvailable) {
                //フラグ設定
                stateError = true;
                //　同期ブロック解除
                notifyAll();
                AppLog.logInfo(TAG, "onWifiStateChanged Error notifyAll");
            }
        }
    }

    /** Wi-FiSSIDの接続完了の通知 */
    public final synchronized void onAvailable() {
        // The flag is cleared before notifyAll, so a second callback or broadcast does nothing
        // until the next wait sets it again.
        if (waitingAvailable) {
            waitingAvailable = false;
            notifyAll();
            AppLog.logInfo(TAG, "onAvailableWiFi notifyAll");
        }
    }

    /** Wi-FiSSIDの接続失敗の通知（Android10以降の場合） */
    public final synchronized void onUnavailable() {
        if (waitingAvailable) {
            waitingAvailable = false;
            lastResult = WifiOperationResult.NOT_FOUND_ERROR;
            notifyAll();
            AppLog.logInfo(TAG, "onUnavailableWiFi notifyAll");
        }
    }

    /** Wi-FiSSIDの接続喪失の通知（Android10以降の場合） */
    public final synchronized void onLost() {
        // After a successful connect waitingAvailable is false, so a later loss of the network is
        // ignored here.
        if (waitingAvailable) {
            waitingAvailable = false;
            lastResult = WifiOperationResult.ERROR;
            notifyAll();
            AppLog.logInfo(TAG, "onLostWiFi notifyAll");
        }
    }

    /** SSIDの切断完了の通知 */
    public final synchronized void onDisableNetwork() {
        if (waitingDisable) {
            waitingDisable = false;
            notifyAll();
            AppLog.logInfo(TAG, "onDisableNetwork notifyAll");
        }
    }

    /** SSIDリスト取得完了の通知（Android９以前の場合） */
    public final synchronized void onScanResultsAvailable() {
        if (waitingScan) {
            waitingScan = false;
            notifyAll();
            AppLog.logInfo(TAG, "onScanResult notifyAll");
        }
    }

    /**
     * The static helpers below give WifiReceiver and the NetworkCallback one entry point per event
     * or query, and each only forwards to the operator passed in.
     */
    public static void notifyWifiState(WifiOperator operator, int wifiState) {
        operator.onWifiStateChanged(wifiState);
    }

    public static boolean isWaitingAvailable(WifiOperator operator) {
        return operator.waitingAvailable;
    }

    public static boolean isWaitingScan(WifiOperator operator) {
        return operator.waitingScan;
    }

    public static void notifyScanResult(WifiOperator operator){
        operator.onScanResultsAvailable();
    }


    public static boolean isWaitingDisable(WifiOperator operator){
        return operator.waitingDisable;
    }


    public static void notifyDisableNetwork(WifiOperator operator){
        operator.onDisableNetwork();
    }

    public static void notifyUnavailable(WifiOperator operator){
        operator.onUnavailable();
    }

    public static void notifyLost(WifiOperator operator){
        operator.onLost();
    }

    public static void notifyAvailable(WifiOperator operator){
        operator.onAvailable();
    }

    /**
     * This reads the final targetSsid, which is null for operators built by ofRestore.
     */
    public static String getTargetSsid(WifiOperator operator){
        return operator.targetSsid;
    }

    public static boolean isRestore(WifiOperator operator){
        return operator.restore;
    }
}
