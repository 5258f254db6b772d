/*
 * Hosts the scan process fragment. The activity refuses to finish while that fragment is
 * connecting, takes its options menu resource from the fragment, and sends the cancel items to the
 * fragment's confirm dialogs. The action bar feature is requested and the home icon hidden before
 * the layout is set.
 */
package jp.co.beltelio.mcopy.scan.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.scan.fragment.TalrovelScanProcessFragment;

public class TalrovelScanProcessActivity extends Activity {

    public static final String TAG = AppLog.formatTag(TalrovelScanProcessActivity.class
            .getSimpleName());

    public TalrovelScanProcessFragment processFragment;

    @Override
    public void finish() {
        // While the fragment reports it is connecting, finish does nothing, so the home item and
        // any other finish call leave the activity open.
        if (processFragment.isConnecting() == false) {
            super.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        if (null != getActionBar()) {
            // The mask limits the change to DISPLAY_SHOW_HOME, so only the home icon is turned
            // off.
            getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        }
        setContentView(R.layout.activity_talrovel_scan_process);
        processFragment = (TalrovelScanProcessFragment) getFragmentManager().findFragmentById(
                R.id.fragment_scan_process);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logDebug(TAG, "onCreateOptionsMenu");
        if (processFragment != null) {
            // The fragment picks the menu resource; returning true shows the menu even when no
            // fragment was found and nothing was inflated.
            getMenuInflater().inflate(processFragment.getMenuResource(), menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(TAG, "onOptionsItemSelected");
        // When DialogHelper refuses the click, the item is reported as handled without acting.
        if (DialogHelper.canExecuteClickEvent() == false) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // After finish, the break falls through to the final return true.
                finish();
                break;
            case R.id.action_cancel_connection:
                // Both cancel items only open a confirm dialog; any actual cancelling is left to
                // the fragment.
                processFragment.showConnectionConfirmCancelDialog();
                return true;

            case R.id.action_cancel_scan:
                processFragment.showCancelConfirmDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
