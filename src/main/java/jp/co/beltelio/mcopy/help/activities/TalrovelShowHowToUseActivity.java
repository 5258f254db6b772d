/*
 * How-to-use screen built on a plain Activity that closes on the home arrow. The caller can turn
 * off the closing slide through an intent extra.
 */
package jp.co.beltelio.mcopy.help.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.util.AppLog;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;

public class TalrovelShowHowToUseActivity
  extends Activity
{
  public static final String TAG = AppLog.formatTag("TalrovelShowHowToUseActivity");
  /**
   * Stays false until onCreate reads the extra.
   */
  public boolean slideAnimationDisabled;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_talrovel_show_how_to_use);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    Intent intent = getIntent();
    // A missing extra means false, so the slide plays unless the caller asks otherwise.
    slideAnimationDisabled = intent.getBooleanExtra("INTENT_KEY_SLIDE_ANIMATION_DISABLE", false);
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
    // A refused click is swallowed and reported as handled instead of reaching super.
    if (!DialogHelper.canExecuteClickEvent())
    {
      handled = true;
    }
    else
    {
      if (item.getItemId() != android.R.id.home) {
        return super.onOptionsItemSelected(item);
      }
      finish();
      handled = true;
    }
    return handled;
  }
  
  public void finish()
  {
    AppLog.logDebug(TAG,"finish");
    super.finish();
    // When the slide is disabled, no transition is overridden and the system default animation is
    // used.
    if (!slideAnimationDisabled) {
      overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }
  }
}
