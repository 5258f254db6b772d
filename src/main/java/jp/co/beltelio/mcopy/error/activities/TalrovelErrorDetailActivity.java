/*
 * Hosts the error detail layout and handles leaving it. Both the system back key and the
 * fragment's back button go through returnToFileList. That method chooses the target screen from
 * the service type in AppBean: the scan file list for SCAN, and the imported file list for any
 * other type.
 */
package jp.co.beltelio.mcopy.error.activities;

import android.content.Intent;
import android.os.Bundle;

import app.ui.base.BaseTouchDisableActivity;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.scan.activities.TalrovelScanFileListActivity;

public class TalrovelErrorDetailActivity extends BaseTouchDisableActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talrovel_screen_error_detail_main_view);
    }

    @Override
    public void onBackPressed() {
        returnToFileList();
    }

    public void returnToFileList() {
        // if type is SCAN, back to Scan List
        if (AppBean.getInstance().getServiceType() == ServiceType.SCAN) {
            Intent intent = new Intent(this, TalrovelScanFileListActivity.class);

            // CLEAR_TOP removes every activity above an existing copy of the target in the task,
            // this screen included, instead of stacking a second copy. finish() ends this screen
            // in either case, and the override placed after it gives the exit a slide animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            overridePendingTransition(R.anim.talrovel_anim_slide_in_left, R.anim.talrovel_anim_slide_out_right);
        } else {
            // otherwise, back to Import file List
            Intent intent = new Intent(this, TalrovelImportedFileListActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            overridePendingTransition(R.anim.talrovel_anim_slide_in_left, R.anim.talrovel_anim_slide_out_right);
        }
    }
}
