/*
 * Shows one document full-screen. onCreate reads the document from the launching intent, puts its
 * name in the action bar, and hands a scaled bitmap of its file to the preview fragment declared
 * in the layout. Clicks on the layout's buttons go through onClick, which asks that fragment
 * either to show the document's details or to open an external app with the document. The home
 * button closes the screen.
 */
package jp.co.beltelio.mcopy.common.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import app.util.AppLog;
import app.util.DialogHelper;
import app.util.ImageHelper;

import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.common.fragment.TalrovelImagePreviewFragment;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelImagePreviewActivity extends Activity {
  
  public static final String TAG = AppLog.formatTag("TalrovelImagePreviewActivity");
  
  public TalrovelDocument document;
  public TalrovelImagePreviewFragment previewFragment;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Must be requested before setContentView. The overlay lets the image lie under the action
    // bar, which the fragment hides and shows on tap.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    ActionBar actionBar = getActionBar();
    
    setContentView(R.layout.preview_activity_layout);
    
    Intent intent = getIntent();
    // The document is expected in this extra; its name and path are read below without a null
    // check.
    document = intent.getParcelableExtra("INTENT_KEY_SCAN_SELECTED_DOCUMENT");
    if (actionBar != null) {
      actionBar.setTitle(document.getName());
      actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.color_blue)));
    }
    
    previewFragment = (TalrovelImagePreviewFragment) getFragmentManager().findFragmentById(R.id.preview_fragment);
    
    // The bitmap is decoded only on a fresh start, not when the activity is recreated from saved
    // state.
    if (savedInstanceState == null) {
      Bitmap bitmap = ImageHelper.decodeScaled(1540,
          document.getPath(), null);
      previewFragment.setBitmap(bitmap);
    }
  }
  
  /**
   * Handler for the preview buttons. Clicks that DialogHelper.canExecuteClickEvent rejects are
   * dropped.
   */
  public void onClick(View v) {
    AppLog.logDebug(TAG, "onClick");
    if (v == null) {
      // unexpected
      return;
    }
    
    // check illegal click
    if (!DialogHelper.canExecuteClickEvent()) {
      return;
    }
    
    final int viewId = v.getId();
    TalrovelHelper.IntentType type = null;
    // The fragment's intent API takes a list, so the single document is wrapped in a one-element
    // list.
    ArrayList<TalrovelDocument> documents = new ArrayList<TalrovelDocument>();
    documents.add(document);
    
    // The info button leaves type null, so after showing the dialog it also reaches the debug log
    // below.
    switch (viewId) {
      case R.id.preview_show_info_button:
        previewFragment.showDocumentInfo(document);
        break;
      case R.id.preview_usejukou_button:
        type = TalrovelHelper.IntentType.SEND;
        break;
      case R.id.preview_openapp_button:
        type = TalrovelHelper.IntentType.OPEN_APP;
        break;
      default:
        break;
    }
    if (type != null) {
      previewFragment.startExternalIntent(type, documents);
    } else {
      AppLog.logDebug(TAG, "IntentType empty viewId=>" + v);
    }
  }
  
  @Override
  public void onBackPressed() {
    AppLog.logDebug(TAG, "onBackPressed");
    super.onBackPressed();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    AppLog.logDebug(TAG, "onOptionsItemSelected");
    // check illegal click
    if (!DialogHelper.canExecuteClickEvent()) {
      // A rejected click still returns true, so the menu event counts as handled.
      return true;
    }
    
    int id = item.getItemId();
    
    switch (id) {
      case android.R.id.home:
        finish();
        break;

      default:
        return super.onOptionsItemSelected(item);
    }

    return true;
  }
  
}
