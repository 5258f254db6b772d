/*
 * Shows a multi-file selection fragment and forwards media mount and eject events to it. The
 * layout depends on the FileSearchType in the launching intent. A confirm button placed in the
 * action bar calls the fragment's onComplete. It starts disabled, and setConfirmButtonEnabled and
 * setSelectable let other code toggle it. Back and up both relaunch the previous screen: bucket
 * selection for gallery, file choice mode for any other type. Up does nothing while selection is
 * turned off.
 */
package jp.co.beltelio.mcopy.print.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.model.PrintSettings;
import app.scan.callbacks.ScanProgressCallback;
import app.sdcard.SdCardMountActivity;
import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.help.activities.TalrovelPermissionErrorActivity;

public class TalrovelMultiFileSelectActivity extends SdCardMountActivity {

    public static final String logTag = AppLog.formatTag("TalrovelMultiFileSelectActivity");

    public Button confirmButton;

    /**
     * When false, the up button does nothing and the confirm button is not clickable, but back
     * still leaves the screen.
     */
    public boolean selectable = true;

    public FileSearchType searchType;

    /**
     * Typed as ScanProgressCallback, so the fragment under this ID in each of the three layouts
     * must implement that interface or the cast in onCreate fails.
     */
    public ScanProgressCallback fragment;

    /**
     * The confirm listener calls this to read the fragment when the button is clicked, not when
     * the menu is created.
     */
    public static ScanProgressCallback fragmentOf(TalrovelMultiFileSelectActivity context) {
        return context.fragment;
    }

    @Override
    public void onMediaEject() {
        fragment.onMediaEject();
    }

    @Override
    public void onMediaMounted() {
        fragment.onMediaMounted();
    }

    /**
     * Calls made before onCreateOptionsMenu creates the button are ignored. The button then starts
     * disabled anyway.
     */
    public void setConfirmButtonEnabled(boolean enabled) {
        if (confirmButton != null) {
            confirmButton.setEnabled(enabled);
        }
    }

    /**
     * Unlike setConfirmButtonEnabled, this uses the button without a null check, so the options
     * menu must already exist.
     */
    public void setSelectable(boolean selectable) {
        this.confirmButton.setClickable(selectable);
        this.selectable = selectable;
    }

    /**
     * Example: a gallery search returns to TalrovelBucketSelectActivity, while scan, document,
     * other or a missing type return to TalrovelFileChoiceModeActivity. It only starts that
     * screen; callers finish this one.
     */
    public final void returnToPrevious() {
        Intent intent = new Intent(getApplicationContext(), TalrovelFileChoiceModeActivity.class);
        if (searchType == FileSearchType.GALLERY) {
            intent = new Intent(getApplicationContext(), TalrovelBucketSelectActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.activity_child_enter, R.anim.activity_child_exit);
    }

    @Override
    public void onBackPressed() {
        AppLog.logDebug(logTag, "onBackPressed");
        returnToPrevious();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME); // hide home icon
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        searchType = (FileSearchType) getIntent().getSerializableExtra("FILE_SEARCH_TYPE");

        if (!PrintSettings.hasPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"})) {
            // Scanning goes ahead without read permission. Every other type, including a missing
            // one, goes to the error screen with a title for its type, or a null title when the
            // type is absent.
            if (searchType != FileSearchType.SCAN) {
                String title = null;
                if (searchType == FileSearchType.GALLERY) {
                    title = getResources().getString(R.string.talrovel_fs_gallery_scan);
                } else if (searchType == FileSearchType.DOCUMENT) {
                    title = getResources().getString(R.string.talrovel_fs_document);
                } else if (searchType == FileSearchType.OTHER) {
                    title = getResources().getString(R.string.talrovel_fs_zip);
                }
                Intent intent = new Intent(this, TalrovelPermissionErrorActivity.class);
                intent.putExtra("KEY_INTENT_FROM", "KEY_INTENT_FROM_ADD_FILE");
                intent.putExtra("KEY_INTENT_TITLE", title);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_child_enter, R.anim.activity_child_exit);
                finish();
                return;
            }
        }

        // A missing or unknown type sets no layout, so the fragment lookup below finds nothing.
        if (searchType == FileSearchType.GALLERY) {
            setContentView(R.layout.activity_talrovel_file_multi_select);
        } else if (searchType == FileSearchType.SCAN) {
            setContentView(R.layout.activity_talrovel_file_multi_select_scan);
        } else if (searchType == FileSearchType.DOCUMENT || searchType == FileSearchType.OTHER) {
            setContentView(R.layout.activity_talrovel_file_multi_select_document);
        }

        fragment = (ScanProgressCallback)getFragmentManager()
                        .findFragmentById(R.id.talrovel_fragment_file_multi_select);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logDebug(logTag, "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.talrovel_menu_file_select, menu);
        MenuItem item = menu.findItem(R.id.talrovel_action_confirm);
        View view = LayoutInflater.from(this).inflate(R.layout.talrovel_menu_confirm, null);
        // The custom confirm view replaces the item's default look and is always shown in the
        // action bar rather than in the overflow menu.
        MenuItem menuItem = item.setActionView(view);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        confirmButton = (Button) view.findViewById(R.id.talrovel_file_multi_select_confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                fragmentOf(TalrovelMultiFileSelectActivity.this)
                        .onComplete();
            }
        });
        confirmButton.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(logTag, "onOptionsItemSelected");

        if (!DialogHelper.canExecuteClickEvent()) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home: {
                if (selectable) {
                    returnToPrevious();
                    finish();
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
