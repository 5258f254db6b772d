/*
 * Shows the service selection layout. Leaving by back or up clears ShareFileManager's shared file
 * list, finishes the screen and sends the whole task to the background.
 */
package jp.co.beltelio.mcopy.print.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import app.ui.base.BaseTouchDisableActivity;
import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.ShareFileManager;

public class TalrovelSelectServiceActivity extends BaseTouchDisableActivity {

    public static final String logTag = AppLog.formatTag("TalrovelSelectFileTypeActivity");

    public final void clearSharedFilesAndExit() {
        // Clear shared file list
        ShareFileManager.getInstance().reset();

        // Exit
        super.finish();
        // super.finish runs first. Then moveTaskToBack(true) moves the whole task behind other
        // tasks, even when this activity is not the task's root.
        moveTaskToBack(true);
    }

    @Override
    public void onBackPressed() {
        clearSharedFilesAndExit();
        // The base back handling runs after the screen has already been finished and the task
        // moved back.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_select_service);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(logTag, "onOptionsItemSelected");

        if (!DialogHelper.canExecuteClickEvent()) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                clearSharedFilesAndExit();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
