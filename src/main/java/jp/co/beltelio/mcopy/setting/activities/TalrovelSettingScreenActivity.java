/*
 * Runs the settings screen: onCreate turns on the action bar's up arrow when there is an action
 * bar and loads the settings layout, and onClick first passes the click to the base class and then
 * launches the license screen for the two license buttons. onOptionsItemSelected maps the up arrow
 * to finish. Closing through finish plays a left-to-right slide, and opening a license page plays
 * a top-to-bottom one.
 */
package jp.co.beltelio.mcopy.setting.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import jp.co.beltelio.mcopy.R;
import app.ui.base.BaseTouchDisableActivity;
import app.util.AppLog;
import app.util.DialogHelper;

/**
 * Settings screen. Its two buttons open TalrovelLicenseInformationActivity, and only the license-type
 * extra differs between them.
 */
public class TalrovelSettingScreenActivity extends BaseTouchDisableActivity {

    public static final String TAG = AppLog.formatTag(TalrovelSettingScreenActivity.class.getSimpleName());

    @Override
    public void finish() {
        // The transition is set after super.finish() so that it replaces the default exit
        // animation for this close.
        super.finish();
        overridePendingTransition(R.anim.back_to_previous_left_to_right_start,
                R.anim.back_to_previous_left_to_right_stop);
    }

    @Override
    public void onBackPressed() {
        AppLog.logDebug(TAG, "onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // TalrovelLicenseInformationFragment reads "INTENT_KEY_LICENSE_TYPE" and reacts only to
        // "KEY_LICENSE" or "KEY_LICENSE_EULA", so these strings must match it exactly.
        Intent intent = null;
        AppLog.logDebug(TAG, "onClick");
        // A null view returns before super.onClick, so the base class only ever receives real
        // views.
        if (view == null) {
            return;
        }
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnLicense:
                intent = new Intent(getApplicationContext(), TalrovelLicenseInformationActivity.class);
                intent.putExtra("INTENT_KEY_LICENSE_TYPE",
                        "KEY_LICENSE");
                this.startActivity(intent);
                // This is called right after startActivity so that the top-to-bottom animation is
                // the one used to open the license screen.
                overridePendingTransition(R.anim.go_to_next_top_to_bottom_start,
                        R.anim.go_to_next_top_to_bottom_stop);
                break;
            case R.id.btnEula:
                intent = new Intent(getApplicationContext(), TalrovelLicenseInformationActivity.class);
                intent.putExtra("INTENT_KEY_LICENSE_TYPE",
                        "KEY_LICENSE_EULA");
                this.startActivity(intent);
                overridePendingTransition(R.anim.go_to_next_top_to_bottom_start,
                        R.anim.go_to_next_top_to_bottom_stop);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActionBar() returns null when the theme has no action bar, so the up arrow is only
        // turned on when an action bar exists.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_talrovel_setting_screen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(TAG, "onOptionsItemSelected");
        // When canExecuteClickEvent() is false, the item is dropped: nothing runs, the superclass
        // is not consulted, and true is still returned.
        if (DialogHelper.canExecuteClickEvent()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                default:
                    return (super.onOptionsItemSelected(item));
            }
        }
        return true;
    }
}
