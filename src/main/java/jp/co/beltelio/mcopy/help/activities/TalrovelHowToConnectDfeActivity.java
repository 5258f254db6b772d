/*
 * Screen that inflates its layout, shows an Up arrow when it has an action bar, and closes on Up.
 */
package jp.co.beltelio.mcopy.help.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import app.ui.base.BaseTouchDisableActivity;
import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;

/**
 * Hosts TalrovelHowToConnectDfeFragment, which the layout declares. The fragment reads this
 * screen's intent and hands the file send result back through it.
 */
public class TalrovelHowToConnectDfeActivity extends BaseTouchDisableActivity {

    public static final String TAG = AppLog.formatTag("TalrovelHowToConnectDfeActivity");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talrovel_how_to_connect_dfe);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logged before the click gate, so it appears even for refused clicks.
        AppLog.logDebug(TAG, "onOptionsItemSelected");
        // While clicks are blocked, the item counts as handled and nothing happens.
        if (DialogHelper.canExecuteClickEvent()) {
            // Items other than Up go to the base class, and only while clicks are allowed.
            if (item.getItemId() != android.R.id.home) {
                return super.onOptionsItemSelected(item);
            }
            // No result is set here; the screen ends with whatever result the fragment has already
            // given it.
            finish();
        }
        return true;
    }
}
