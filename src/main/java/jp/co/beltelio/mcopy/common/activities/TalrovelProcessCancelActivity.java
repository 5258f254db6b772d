/*
 * Hosts the cancel screen. A button press sends the user back to either the imported file list or
 * the scanned file list.
 */
package jp.co.beltelio.mcopy.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.ui.base.BaseTouchDisableActivity;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.scan.activities.TalrovelScanFileListActivity;

public class TalrovelProcessCancelActivity extends BaseTouchDisableActivity{

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.process_canceled_layout);
  }

  @Override
  public void onClick(View v) {

    if (v == null) {
      // unexpected
      return;
    }
    super.onClick(v);
    final int viewId = v.getId();
    Intent intent = null;
    
    switch (viewId) {
      case R.id.import_mcopy_button:
        intent =
            new Intent(getApplicationContext(), TalrovelImportedFileListActivity.class);
        break;
      case R.id.scan_mcopy_button:
          intent =
              new Intent(getApplicationContext(), TalrovelScanFileListActivity.class);
          break; 
    }
    
    // Any other view id leaves intent null, so the click does nothing further here.
    if (intent != null) {
      // CLEAR_TOP closes the screens above an existing instance of the target list in this task.
      // This screen is then finished so the back button does not return to it.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
  }
 
}
