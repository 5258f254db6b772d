/*
 * BroadcastReceiver that passes every broadcast it receives, whatever its action or extras, to one
 * settable listener with no arguments.
 */
package jp.co.beltelio.mcopy.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener about each Wi-Fi or network state broadcast it is registered for
 * (WifiHelper.registerWifiReceiver). The listener reads the new state itself.
 */
public class WifiChangeReceiver extends BroadcastReceiver {

    public interface WifiChangeListener {
        void onWifiChanged();
    }

    /**
     * Public and replaced by setListener. While it is null, broadcasts are received and ignored.
     */
    public WifiChangeListener listener;

    public void setListener(WifiChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected, so one state change that sends several broadcasts calls the
        // listener several times.
        if (listener != null) {
            listener.onWifiChanged();
        }
    }
}
