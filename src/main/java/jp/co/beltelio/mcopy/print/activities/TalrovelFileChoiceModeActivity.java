/*
 * Shows the buttons for choosing how files are added and sends each click to the matching
 * selection screen. A click goes from onClick to handleChoice. That method checks read permission,
 * picks the target activity and a FileSearchType sent as the FILE_SEARCH_TYPE extra, then launches
 * the target and closes this screen. For images, when AndroidHelper reports picker packages, a
 * ChooseApplicationDialog is shown instead. Its onAppSelected callback then finishes the routing,
 * either to this app's own gallery buckets or to an import screen for the chosen package.
 */
package jp.co.beltelio.mcopy.print.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import app.talrovel.dialog.ChooseApplicationDialog;
import app.model.PrintSettings;
import app.ui.base.BaseTouchDisableActivity;
import app.util.AndroidHelper;
import app.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.help.activities.TalrovelPermissionErrorActivity;
import jp.co.beltelio.mcopy.main.activities.ImportImageFromImagePickerActivity;

public class TalrovelFileChoiceModeActivity extends BaseTouchDisableActivity
        implements ChooseApplicationDialog.OnAppSelectedListener {

    public static final String logTag = AppLog.formatTag("TalrovelChoiceAddModeActivity");

    /**
     * A new dialog is made for each image-picker click and kept here so onAppSelected can dismiss
     * it. It is null until the first such dialog is shown.
     */
    public ChooseApplicationDialog appPickerDialog;

    public final void handleChoice(int viewId) {
        // Stays empty for every button except the image picker, so the size checks below matter
        // only for that button.
        List<String> appPickerList = new ArrayList<>();
        if (R.id.talrovel_image_picker_btn == viewId) {
            appPickerList = AndroidHelper.getPickerPackageNames(getApplicationContext());
        }

        // The permission check is skipped for scanning, and for the image picker when at least one
        // picker app exists. The dialog path checks permission only when this app's own package is
        // chosen. Example: the document button without permission goes to the error screen, while
        // the image button with two picker apps goes straight to the dialog.
        if (R.id.talrovel_scan_btn != viewId && !(R.id.talrovel_image_picker_btn == viewId && appPickerList.size() >= 1)) {
            if (!PrintSettings.hasPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"})) {
                Intent intent = new Intent(this, TalrovelPermissionErrorActivity.class);
                intent.putExtra("KEY_INTENT_FROM", "KEY_INTENT_FROM_ADD_FILE");

                // The title names the button's feature on the error screen and stays null for any
                // other view ID.
                String title = null;
                if (R.id.talrovel_document_picker_btn == viewId) {
                    title = getResources().getString(R.string.talrovel_fs_document);
                } else if (R.id.talrovel_zip_picker_btn == viewId) {
                    title = getResources().getString(R.string.talrovel_fs_zip);
                } else if (R.id.talrovel_image_picker_btn == viewId) {
                    title = getResources().getString(R.string.talrovel_fs_image);
                }
                overridePendingTransition(R.anim.activity_child_enter, R.anim.activity_child_exit);
                intent.putExtra("KEY_INTENT_TITLE", title);
                startActivity(intent);
                // Unlike launchAndFinish, this path does not finish, so the choice screen is still
                // there when the user returns from the error screen.
                return;
            }
        }

        Intent intent;
        FileSearchType searchType;
        switch (viewId) {
            case R.id.talrovel_image_picker_btn:
                // With no picker apps, the image button falls back to this app's gallery bucket
                // screen.
                if (appPickerList.size() < 1) {
                    intent = new Intent(getApplicationContext(), TalrovelBucketSelectActivity.class);
                    searchType = FileSearchType.GALLERY;
                } else {
                    appPickerDialog = new ChooseApplicationDialog(this);
                    appPickerDialog.setListener(this);
                    appPickerDialog.show();
                    // Returns without launching anything; the choice continues in onAppSelected
                    // once the user picks an app.
                    return;
                }
                break;

            case R.id.talrovel_scan_btn:
                intent = new Intent(getApplicationContext(), TalrovelMultiFileSelectActivity.class);
                searchType = FileSearchType.SCAN;
                break;
            case R.id.talrovel_zip_picker_btn:
                // The zip and document buttons share one activity and differ only in the search
                // type extra.
                intent = new Intent(getApplicationContext(), TalrovelDocumentFileSelectBySafActivity.class);
                searchType = FileSearchType.OTHER;
                break;
            case R.id.talrovel_document_picker_btn:
                intent = new Intent(getApplicationContext(), TalrovelDocumentFileSelectBySafActivity.class);
                searchType = FileSearchType.DOCUMENT;
                break;
            default:
                return;
        }
        intent.putExtra("FILE_SEARCH_TYPE", searchType);
        launchAndFinish(intent);
    }

    /**
     * Each route that reaches a selection screen ends here, so the choice screen does not stay on
     * the back stack beneath the target.
     */
    public final void launchAndFinish(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.activity_parent_enter, R.anim.activity_parent_exit);
        finish();
    }

    @Override
    public void onAppSelected(String packageName) {
        appPickerDialog.dismiss();

        Intent intent;
        // A match on the app's own package means the built-in gallery, which needs read
        // permission. Any other package name is passed on to the import screen.
        if ("jp.co.beltelio.mcopy".equals(packageName)) {
            if (!PrintSettings.hasPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"})) {
                intent = new Intent(this, TalrovelPermissionErrorActivity.class);
                intent.putExtra("KEY_INTENT_FROM", "KEY_INTENT_FROM_ADD_FILE");

                intent.putExtra("KEY_INTENT_TITLE", getResources().getString(R.string.talrovel_fs_image));
                startActivity(intent);
                overridePendingTransition(R.anim.activity_child_enter, R.anim.activity_child_exit);
                // As in handleChoice, the choice screen stays open on this path, and the dialog
                // has already been dismissed.
                return;
            }

            intent = new Intent(getApplicationContext(), TalrovelBucketSelectActivity.class);
            intent.putExtra("FILE_SEARCH_TYPE", FileSearchType.GALLERY);
        } else {
            intent = new Intent(getApplicationContext(), ImportImageFromImagePickerActivity.class);
            intent.putExtra("extra_package_name", packageName);
        }

        launchAndFinish(intent);
    }

    @Override
    public void onBackPressed() {
        AppLog.logDebug(logTag, "onBackPressed");
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_child_enter, R.anim.activity_child_exit);
    }

    @Override
    public void onClick(final View view) {
        AppLog.logDebug(logTag, "onClick");

        // A null view is ignored before either the base class or handleChoice sees it.
        if (view == null) {
            return;
        }
        super.onClick(view);
        handleChoice(view.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME); // hide home icon
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_talrovel_file_choice_mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(logTag, "onOptionsItemSelected");

        // Every menu item is reported as handled, including unknown ones, so none reach the base
        // class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.activity_child_enter, R.anim.activity_child_exit);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
