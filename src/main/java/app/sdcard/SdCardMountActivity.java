/*
 * Base activity that turns media eject and mount broadcasts into onMediaEject and onMediaMounted
 * calls for subclasses. The receiver is registered in onResume and unregistered in onPause, so
 * callbacks arrive only while the activity is resumed. The filter built in onCreate must exist
 * before the first onResume.
 */
package app.sdcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.ui.base.BaseTouchDisableActivity;
import app.util.AppLog;
import app.util.SdCardHelper;

public abstract class SdCardMountActivity extends BaseTouchDisableActivity {
    public static final String TAG = AppLog.formatTag("EjectSDcardReceivableActivity");

    public static String getTag() {
        return TAG;
    }

    public IntentFilter filter;

    /**
     * Any action other than eject or mounted is ignored.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logInfo(getTag(), "onReceive");

            String action = intent.getAction();
            AppLog.logInfo(getTag(), "#####" + action + "#####");

            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                onMediaEject();
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                onMediaMounted();
            }
        }
    };

    public abstract void onMediaEject();

    public abstract void onMediaMounted();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file URI as data, so the filter needs this scheme to match
        // them.
        filter.addDataScheme("file");
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(receiver, filter);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Records whether any volume is mounted at the moment the state is saved.
        savedInstanceState.putBoolean("BUNDLE_KEY_SD_MOUNTED", !SdCardHelper.getMountedVolumes().isEmpty());
    }
}
