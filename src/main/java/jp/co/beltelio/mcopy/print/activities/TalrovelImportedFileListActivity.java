/*
 * Shows the list of imported files in a fragment and sends both back and up to the main menu. The
 * fragment receives the activity's new intents and its pause and resume calls. On resume the
 * action bar title is also set from AppBean's service title resource. Every finish plays the child
 * transition.
 */
package jp.co.beltelio.mcopy.print.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.ui.base.BaseTouchDisableActivity;
import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.main.activities.TalrovelMainMenuActivity;
import jp.co.beltelio.mcopy.print.fragment.TalrovelImportedFileListFragment;

public class TalrovelImportedFileListActivity extends BaseTouchDisableActivity {

    public static final String logTag = AppLog.formatTag("TalrovelImportedFileListActivity");


    public TalrovelImportedFileListFragment fragment;

    public final void returnToMainMenu() {
        finish();
        Intent intent = new Intent(this, TalrovelMainMenuActivity.class);
        // CLEAR_TOP removes activities above an existing main menu in the task instead of stacking
        // a new copy. Because finish was already called, this screen leaves either way.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_child_enter, R.anim.activity_child_exit);
    }

    @Override
    public void onBackPressed() {
        returnToMainMenu();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talrovel_file_list);

        fragment =
                (TalrovelImportedFileListFragment)getFragmentManager().findFragmentById(R.id.talrovel_list_fragment);
    }

    @Override
    public void onNewIntent(Intent intent) {
        AppLog.logInfo(logTag, "onNewIntent");
        // Intents that arrive while the fragment has not been found are dropped.
        if (fragment != null)
            fragment.receiveNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(logTag, "onOptionsItemSelected");
        
        if (!DialogHelper.canExecuteClickEvent()) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                returnToMainMenu();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        AppLog.logDebug(logTag, "onPause");
        // The fragment is told about the pause before the base class is, just as onResume tells it
        // before calling the base class.
        fragment.handleOnPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLog.logDebug(logTag, "onResume");

        if (getActionBar() != null) {
            getActionBar().setTitle(AppBean.getInstance().getServiceTitleResId());
        }

        fragment.handleOnResume();
        super.onResume();
    }
}
