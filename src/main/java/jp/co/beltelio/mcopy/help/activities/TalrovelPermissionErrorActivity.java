package jp.co.beltelio.mcopy.help.activities;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import app.ui.base.BaseTouchDisableActivity;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.help.fragment.TalrovelPermissionErrorFragment;

public class TalrovelPermissionErrorActivity
  extends BaseTouchDisableActivity
{
  public TalrovelPermissionErrorFragment permissionErrorFragment;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(2131427381);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    FragmentManager fragmentManager = getFragmentManager();
    permissionErrorFragment = ((TalrovelPermissionErrorFragment)fragmentManager.findFragmentById(2131230871));
  }
  
  /**
   * Skips super.onBackPressed. The fragment is told first, then the screen finishes.
   */
  public void onBackPressed()
  {
    permissionErrorFragment.onBackPressed();
    finish();
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    MenuItem menuItem = item;
    boolean handled;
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
      // The home item takes the same path as the back button.
      onBackPressed();
      handled = true;
    }
    return handled;
  }
  
  public void finish()
  {
    super.finish();
    // Called after super.finish so this transition applies to closing this screen.
    overridePendingTransition(2130771980, 2130771983);
  }
}
