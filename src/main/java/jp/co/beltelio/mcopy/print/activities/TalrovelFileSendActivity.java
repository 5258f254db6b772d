/*
 * Shows a file sending fragment and lets the screen close only once that fragment reports it has
 * finished. Complete and the cancel button record the send result through the fragment before
 * trying to close. The cancel action item only opens the fragment's cancel dialog. The options
 * menu is built from a menu resource that the fragment supplies.
 */
package jp.co.beltelio.mcopy.print.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.ui.base.BaseTouchDisableActivity;
import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.dfe.DFEConnectionService;
import jp.co.beltelio.mcopy.print.fragment.TalrovelFileSendFragment;

public class TalrovelFileSendActivity extends BaseTouchDisableActivity {

    public static final String logTag = AppLog.formatTag("TalrovelFileSendActivity");

    public TalrovelFileSendFragment fragment;

    /**
     * While fragment.isFinished() is false, every finish call here does nothing: cancel button,
     * complete and up.
     */
    @Override
    public void finish() {
        if (fragment.isFinished()) {
            super.finish();
        }
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        super.onClick(view);
        if (view.getId() == R.id.talrovel_file_send_cancel_btn) {
            // The fragment is closed before finish, which may still be refused by isFinished.
            fragment.setSendResult();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talrovel_file_send);

        fragment = (TalrovelFileSendFragment) getFragmentManager().findFragmentById(
                R.id.talrovel_fragment_file_upload);

        // onCreateOptionsMenu inflates nothing while fragment is null. Invalidating here rebuilds
        // the menu with the fragment in place.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logDebug(logTag, "onCreateOptionsMenu");

        if (fragment != null) {
            int resId = fragment.getMenuResId();
            // A value of -1 from the fragment means no menu resource is inflated, and the action
            // bar shows no items.
            if (resId != -1) {
                getMenuInflater().inflate(resId, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(logTag, "onOptionsItemSelected");

        // When DialogHelper turns the click down, the click is still reported as handled.
        if (!DialogHelper.canExecuteClickEvent()) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.talrovel_action_btn_complete: {
                fragment.setSendResult();
                finish();
                return true;
            }
            case R.id.talrovel_action_btn_cancel: {
                // Once DFEConnectionService reports a cancellation, pressing cancel again shows no
                // dialog but is still reported as handled.
                if (!DFEConnectionService.isCancelled())
                    fragment.showCancelDialog();
                return true;
            }
            case android.R.id.home: {
                // Up finishes without fragment.setSendResult(), unlike complete and the cancel button.
                finish();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
