package jp.co.beltelio.mcopy.help.activities;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import app.ui.base.BaseTouchDisableActivity;
import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.app.HelpType;
import jp.co.beltelio.mcopy.help.fragment.TalrovelHowToUseFragment;

public class TalrovelHowToUseActivity
  extends BaseTouchDisableActivity
{
  public static final String TAG9 = AppLog.formatTag("TalrovelHowToUseActivity");
  public TalrovelHowToUseFragment howToUseFragment;
  
  /**
   * A null view is ignored before the base handler sees it. Unknown ids return without action.
   */
  public void onClick(View v)
  {
    AppLog.logDebug(TAG9,"onClick");
    if (v == null) {
      return;
    }
    super.onClick(v);
    int id = v.getId();
    HelpType helpType;
    switch (id)
    {
    default: 
      return;
    // Each button maps to one help action on the fragment set in onCreate.
    case 2131230792: 
      howToUseFragment.openHelpLink();
      break;
    case 2131230892: 
      helpType = HelpType.SCAN_HELP;
      howToUseFragment.openHelpType(helpType);
      break;
    case 2131230890: 
      helpType = HelpType.WIFI_HELP;
      howToUseFragment.openHelpType(helpType);
      break;
    case 2131230891: 
      helpType = HelpType.PRINT_HELP;
      howToUseFragment.openHelpType(helpType);
    }
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(2131427368);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    FragmentManager fragmentManager = getFragmentManager();
    // The fragment comes from the layout, so this lookup must follow setContentView.
    howToUseFragment = ((TalrovelHowToUseFragment)fragmentManager.findFragmentById(2131230863));
  }
  
  public void onBackPressed()
  {
    AppLog.logDebug(TAG9,"onBackPressed");
    super.onBackPressed();
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    AppLog.logDebug(TAG9,"onOptionsItemSelected");
    MenuItem menuItem = item;
    boolean handled;
    // While clicks are blocked, the item counts as handled and nothing happens.
    if (!DialogHelper.canExecuteClickEvent())
    {
      boolean consumed = true;
      handled = consumed;
    }
    else
    {
      if (menuItem.getItemId() != 16908332) {
        return super.onOptionsItemSelected(menuItem);
      }
      // The home item finishes directly, without the back handler.
      finish();
      handled = true;
    }
    return handled;
  }
  
  public void finish()
  {
    AppLog.logDebug(TAG9,"finish");
    super.finish();
    overridePendingTransition(2130771980, 2130771983);
  }
}
