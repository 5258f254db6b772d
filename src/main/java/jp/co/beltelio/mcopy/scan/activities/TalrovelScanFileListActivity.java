/*
 * Hosts the imported scan file list fragment and passes activity events on to it. Media eject
 * reloads the data, a mount reports the scan directory, toolbar buttons trigger sending, opening
 * in another app or the delete dialog, and new intents and resumes reach the fragment too. The
 * fragment is looked up from the layout in onCreate, and most callbacks use it without a null
 * check. Every finish slides the screen out to the right.
 */
package jp.co.beltelio.mcopy.scan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.sdcard.SdCardMountActivity;
import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.scan.fragment.TalrovelImportedScanFileListFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelScanFileListActivity extends SdCardMountActivity {

    public static final String TAG = AppLog.formatTag(TalrovelScanFileListActivity.class
            .getSimpleName());

    public TalrovelImportedScanFileListFragment importedFileFragment;

    @Override
    public void onMediaEject() {
        importedFileFragment.reloadData();
    }

    @Override
    public void onMediaMounted() {
        importedFileFragment.onScanDirectoryCreated();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so finishing through the home item also gets the slide-right
        // transition.
        overridePendingTransition(R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_right);
    }

    @Override
    public void onClick(View v) {
        AppLog.logDebug(TAG, "onClick");
        // A null view is dropped before super.onClick; every non-null click goes to the superclass
        // first, then to the switch.
        if (v == null) {
            return;
        }
        super.onClick(v);
        switch (v.getId()) {
            case R.id.send_button:
                importedFileFragment.sendToExternalApp(TalrovelHelper.IntentType.SEND);
                break;

            case R.id.edit_button:
                importedFileFragment.sendToExternalApp(TalrovelHelper.IntentType.OPEN_APP);
                break;

            // The preview_button id opens the fragment's delete dialog.
            case R.id.preview_button:
                importedFileFragment.showDeleteDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getActionBar()) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_talrovel_scan_file_list);
        // Needs setContentView to have run first, because the fragment comes from the inflated
        // layout.
        importedFileFragment = (TalrovelImportedScanFileListFragment) getFragmentManager()
                .findFragmentById(R.id.fragment_imported_scan_file_list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logDebug(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.talrovel_menu_scan_file_list, menu);
        // The fragment adjusts the action bar icons after the menu resource is inflated.
        importedFileFragment.initActionBarIcon(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.logInfo(TAG, "onNewIntent");
        if (null != importedFileFragment) {
            importedFileFragment.handleNewIntent(intent);
        }
        // A missing extra gives null, which equals() rejects, so no dialog is shown.
        final String dfeServiceResult =
                intent.getStringExtra("INTENT_KEY_DFE_SERVICE_RESULT");
        if ("DFE_SERVICE_RESULT_SUCCESS".equals(dfeServiceResult)) {
            importedFileFragment.showDfeErrorDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(TAG, "onOptionsItemSelected");
        // When DialogHelper refuses the click, the item is still reported as handled and nothing
        // else runs.
        if (DialogHelper.canExecuteClickEvent() == false) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on the first one.
        importedFileFragment.ensureDataLoaded();
    }
}
