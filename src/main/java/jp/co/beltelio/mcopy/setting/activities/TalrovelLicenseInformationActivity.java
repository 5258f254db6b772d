/*
 * Screen that shows its layout with an Up arrow, closes on Up, and plays a left-to-right back
 * animation whenever it finishes.
 */
package jp.co.beltelio.mcopy.setting.activities;

import android.os.Bundle;
import android.view.MenuItem;

import jp.co.beltelio.mcopy.R;
import app.ui.base.BaseTouchDisableActivity;
import app.util.AppLog;
import app.util.DialogHelper;

/**
 * Shows the licence or EULA text. TalrovelLicenseInformationFragment, declared in the layout,
 * picks the text and the title from this screen's "INTENT_KEY_LICENSE_TYPE" extra.
 */
public class TalrovelLicenseInformationActivity extends BaseTouchDisableActivity {

    public static final String TAG = AppLog.formatTag(TalrovelLicenseInformationActivity.class.getSimpleName());

    @Override
    public void finish() {
        // Every finish, including the one from Up, replaces the default exit animation.
        // overridePendingTransition takes effect only when called right after finish, which is why
        // it follows super.finish().
        super.finish();
        overridePendingTransition(R.anim.back_to_previous_left_to_right_start,
                R.anim.back_to_previous_left_to_right_stop);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is set up before setContentView. getActionBar is null when the theme has
        // no action bar, so it is checked before use.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_talrovel_license_information_screen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logDebug(TAG, "onOptionsItemSelected");
        // When DialogHelper refuses the click, the event is still reported as handled.
        if (DialogHelper.canExecuteClickEvent()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                default:
                    // Unknown items reach the base class only while clicks are allowed; otherwise
                    // the method falls through and returns true.
                    return (super.onOptionsItemSelected(item));
            }
        }
        return true;
    }
}
