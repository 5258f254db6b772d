/*
 * Help menu screen whose buttons forward to the fragment found in the layout. One button opens the
 * help link, and the others open scan, Wi-Fi or print help. The home arrow finishes the screen
 * with the left-in/right-out slide. Each entry point logs its own name.
 */
package jp.co.beltelio.mcopy.help.activities;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import app.ui.base.BaseTouchDisableActivity;
import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.HelpType;
import jp.co.beltelio.mcopy.help.fragment.TalrovelHowToUseFragment;

public class TalrovelHowToUseActivity
  extends BaseTouchDisableActivity
{
  public static final String TAG = AppLog.formatTag("TalrovelHowToUseActivity");
  public TalrovelHowToUseFragment howToUseFragment;
  
  /**
   * Ignores a null view and lets the base class handle the click first, then dispatches on the
   * view id. Ids with no case return without doing anything.
   */
  public void onClick(View v)
  {
    AppLog.logDebug(TAG,"onClick");
    if (v == null) {
      return;
    }
    super.onClick(v);
    int id = v.getId();
    switch (id)
    {
    default: 
      return;
    case R.id.help_link_button: 
      howToUseFragment.openHelpLink();
      break;
    case R.id.help_scan_button: 
      howToUseFragment.openHelpType(HelpType.SCAN_HELP);
      break;
    case R.id.help_wifi_button: 
      howToUseFragment.openHelpType(HelpType.WIFI_HELP);
      break;
    case R.id.help_print_button: 
      howToUseFragment.openHelpType(HelpType.PRINT_HELP);
    }
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_talrovel_how_to_use);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    FragmentManager fragmentManager = getFragmentManager();
    // Looked up through the framework fragment manager rather than the support one. The click
    // handlers depend on this field, so the fragment has to be declared in this layout.
    howToUseFragment = ((TalrovelHowToUseFragment)fragmentManager.findFragmentById(R.id.fragment_how_to_use));
  }
  
  public void onBackPressed()
  {
    AppLog.logDebug(TAG,"onBackPressed");
    super.onBackPressed();
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    AppLog.logDebug(TAG,"onOptionsItemSelected");
    boolean handled;
    if (!DialogHelper.canExecuteClickEvent())
    {
      handled = true;
    }
    else
    {
      if (item.getItemId() != android.R.id.home) {
        return super.onOptionsItemSelected(item);
      }
      // Unlike a back press, the home arrow finishes directly without going through onBackPressed.
      finish();
      handled = true;
    }
    return handled;
  }
  
  public void finish()
  {
    AppLog.logDebug(TAG,"finish");
    super.finish();
    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
  }
}
