/*
 * Connects to the device's Wi-Fi network with the SSID and password stored in AppBean, then waits
 * for a fixed host name to become available before treating the connection as successful. The work
 * runs on a background thread. On Android versions below Q a progress dialog is shown before it
 * starts. The callback receives the result both on normal completion and on cancellation, and
 * cancelTask stops the operator before cancelling the task itself.
 */
package app.filetask;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;

import app.model.PrintSettings;
import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant;
import jp.co.beltelio.mcopy.utils.WifiHelper;
import jp.co.beltelio.mcopy.wifi.WifiOperator;

/**
 * Connect to Wi-Fi automatically.
 */
public class WifiConnectTask extends AsyncTask<Void, Void, WifiOperator.ConnectResult> {
    public interface WifiConnectCallback {
        void onResult(WifiOperator.ConnectResult result);
    }

    public static final String tag = AppLog.formatTag("AutoWifiConnectTask");

    public final Fragment fragment;
    public final WifiConnectCallback callback;
    public final WifiOperator operator;

    public WifiConnectTask(Fragment fragment, WifiConnectCallback callback) {
        this.fragment = fragment;
        this.callback = callback;

        // The SSID and password are read once, when the task is built, so later changes in AppBean
        // do not affect this task.
        this.operator = WifiOperator.ofTarget(AppBean.getInstance().getDeviceSsid(), AppBean.getInstance().getWifiPassword());
    }

    @Override
    public WifiOperator.ConnectResult doInBackground(Void... voids) {
        WifiOperator.ConnectResult result = operator.connect();
        if (result.isSuccess()) {
            // A joined network still counts as failure when the host does not become available,
            // and the last error is recorded for later reporting.
            if (!WifiHelper.waitForHostName("dc5c44mpgj")) {
                result = WifiOperator.ConnectResult.error();
                PrintSettings.setLastError(Constant.TalrovelErrorType.WIFI_ERR_CONNECT_HOST_NOT_AVAILABLE);
            }
        }
        return result;
    }

    @Override
    public void onPreExecute() {
        AppLog.logInfo(tag, "AutoWifiConnectTask start onPreExecute()");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            DialogHelper.showProgressDialog(
                    fragment.getFragmentManager(),
                    fragment,
                    AppBean.getContext().getString(R.string.talrovel_digital_send),
                    AppBean.getContext().getString(R.string.talrovel_connecting),
                    ""
            );
        }
    }

    @Override
    public void onPostExecute(WifiOperator.ConnectResult result) {
        AppLog.logInfo(tag, "AutoWifiConnectTask start onPostExecute()");
        // The callback is used without a null check, so the task requires a non-null callback.
        callback.onResult(result);
    }

    @Override
    public void onCancelled(WifiOperator.ConnectResult result) {
        AppLog.logInfo(tag, "onCancelled");
        // Under AsyncTask the result passed to onCancelled may be null, and the callback receives
        // it as it is.
        operator.cancel();
        callback.onResult(result);
    }

    public void cancelTask() {
        operator.cancel();
        // Passing true lets AsyncTask interrupt the background thread if connect is still running.
        this.cancel(true);
    }
}
