/*
 * Shows a bucket selection screen held in a fragment and passes removable-media mount and eject
 * events on to that fragment. On creation it checks read access to external storage first. Without
 * that access it opens the permission error screen and closes before any layout or fragment
 * exists. Back and up both start the file choice mode screen with the child transition before this
 * screen closes, so the user lands back on the mode choice.
 */
package jp.co.beltelio.mcopy.print.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import app.sdcard.SdCardMountActivity;
import app.util.AppLog;
import app.util.DialogHelper;
import app.model.PrintSettings;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.help.activities.TalrovelPermissionErrorActivity;
import jp.co.beltelio.mcopy.print.fragment.TalrovelBucketSelectFragment;

public class TalrovelBucketSelectActivity extends SdCardMountActivity {

    public static final String logTag = AppLog.formatTag("TalrovelBucketSelectActivity");

    /**
     * Set only after the layout is inflated in onCreate; the permission-failure path returns
     * before that point, so the field stays null there.
     */
    public TalrovelBucketSelectFragment fragment;

    @Override
    public void onMediaEject() {
        fragment.onMediaEject();
    }

    @Override
    public void onMediaMounted() {
        fragment.onMediaMounted();
    }

    public final void startFileChoiceMode() {
        Intent intent = new Intent(getApplicationContext(), TalrovelFileChoiceModeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_child_enter, R.anim.activity_child_exit);
    }

    @Override
    public void onBackPressed() {
        AppLog.logDebug(logTag, "onBackPressed");

        startFileChoiceMode();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME); // hide home icon
        }

        if (!PrintSettings.hasPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"})) {
            Intent intent = new Intent(this, TalrovelPermissionErrorActivity.class);
            intent.putExtra("KEY_INTENT_FROM", "KEY_INTENT_FROM_ADD_FILE");
            intent.putExtra("KEY_INTENT_TITLE", getTitle());
            startActivity(intent);
            overridePendingTransition(R.anim.activity_parent_enter, R.anim.activity_parent_exit);
            finish();
            return;
        }

        // The search type is read from the launching intent and only logged here. A missing extra
        // is logged as null.
        FileSearchType searchType = (FileSearchType) getIntent().getSerializableExtra("FILE_SEARCH_TYPE");
        AppLog.logInfo(logTag, "FileSearchType" + searchType);

        setContentView(R.layout.activity_talrovel_select_bucket);

        fragment = (TalrovelBucketSelectFragment) getFragmentManager().findFragmentById(
                R.id.talrovel_fragment_bucket_select);

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(logTag, "onOptionsItemSelected");
        
        // When DialogHelper turns the click down, the item still counts as handled, so the
        // framework takes no further action on it.
        if (!DialogHelper.canExecuteClickEvent()) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                startFileChoiceMode();
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
