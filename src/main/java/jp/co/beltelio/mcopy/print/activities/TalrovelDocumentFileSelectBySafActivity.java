/*
 * Shows the document file selection layout, but only once read access to external storage is
 * confirmed. Without that access it opens the permission error screen, marked as coming from a
 * share and titled with the document label, and closes itself before setting any layout.
 */
package jp.co.beltelio.mcopy.print.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.model.PrintSettings;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.help.activities.TalrovelPermissionErrorActivity;

public class TalrovelDocumentFileSelectBySafActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PrintSettings.hasPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"})) {
            Intent intent = new Intent(this, TalrovelPermissionErrorActivity.class);
            intent.putExtra("KEY_INTENT_FROM", "KEY_INTENT_FROM_SHARE");
            intent.putExtra("KEY_INTENT_TITLE", getResources().getString(R.string.talrovel_fs_document));
            startActivity(intent);
            overridePendingTransition(R.anim.activity_parent_enter, R.anim.activity_parent_exit);
            finish();
            return;
        }

        setContentView(R.layout.activity_talrovel_select_document_file);
    }
}
