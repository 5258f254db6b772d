/*
 * Permission error screen whose fragment comes from the layout. Both back and the home arrow tell
 * the fragment about the back press, then finish with a slide animation.
 */
package jp.co.beltelio.mcopy.help.activities;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import app.ui.base.BaseTouchDisableActivity;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.help.fragment.TalrovelPermissionErrorFragment;

public class TalrovelPermissionErrorActivity
  extends BaseTouchDisableActivity
{
  public TalrovelPermissionErrorFragment permissionErrorFragment;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_talrovel_permission_error);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    FragmentManager fragmentManager = getFragmentManager();
    // Kept in a field because onBackPressed needs it.
    permissionErrorFragment = ((TalrovelPermissionErrorFragment)fragmentManager.findFragmentById(R.id.fragment_permission_error));
  }
  
  public void onBackPressed()
  {
    // The default back handling is skipped: the fragment is notified first, and finish is then
    // called explicitly.
    permissionErrorFragment.onBackPressed();
    finish();
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    // A refused click is swallowed and reported as handled.
    if (!DialogHelper.canExecuteClickEvent())
    {
      handled = true;
    }
    else
    {
      if (item.getItemId() != android.R.id.home) {
        return super.onOptionsItemSelected(item);
      }
      onBackPressed();
      handled = true;
    }
    return handled;
  }
  
  public void finish()
  {
    super.finish();
    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
  }
}
