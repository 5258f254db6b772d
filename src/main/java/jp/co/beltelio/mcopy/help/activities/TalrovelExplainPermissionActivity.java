/*
 * Explains why permissions are needed and then sends the user on to the main menu. A back press,
 * the home arrow and the permission result for request code 9002 all start the main menu and close
 * this screen, whatever was granted. The static check decides whether this screen should be shown.
 * It tests the storage-read permission and a location permission whose level depends on the OS
 * version.
 */
package jp.co.beltelio.mcopy.help.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;

import app.model.PrintSettings;
import app.ui.base.BaseTouchDisableActivity;
import app.util.DialogHelper;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.main.activities.TalrovelMainMenuActivity;

public class TalrovelExplainPermissionActivity
  extends BaseTouchDisableActivity
{
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_talrovel_explain_permission);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if (requestCode == 9002)
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      Intent intent = new Intent(getApplicationContext(), TalrovelMainMenuActivity.class);
      startActivity(intent);
      finish();
    }
  }
  
  public void finish()
  {
    super.finish();
    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
  }
  
  public void onBackPressed()
  {
    Intent intent = new Intent(getApplicationContext(), TalrovelMainMenuActivity.class);
    startActivity(intent);
    finish();
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // When DialogHelper refuses the click, the event is still reported as handled, so nothing else
    // acts on it.
    boolean handled;
    if (!DialogHelper.canExecuteClickEvent())
    {
      handled = true;
    }
    else
    {
      int id = item.getItemId();
      if (id != android.R.id.home) {
        return super.onOptionsItemSelected(item);
      }
      onBackPressed();
      handled = true;
    }
    return handled;
  }
  
  public static boolean shouldShowPermissionRationale(Activity activity)
  {
    boolean needShowWriteRationale = false;
    boolean needShowLocationRationale = false;
    // Fine location is checked from API 29 on, and coarse location below it.
    String location = "android.permission.ACCESS_FINE_LOCATION";
    if (Build.VERSION.SDK_INT < 29) {
      location = "android.permission.ACCESS_COARSE_LOCATION";
    }
    String[] storagePermissions = { "android.permission.READ_EXTERNAL_STORAGE" };
    
    String[] locationPermissions = { location };
    
    boolean hasNoWritePermission = !PrintSettings.hasPermissions(activity, storagePermissions);
    
    boolean hasNoLocationPermission = !PrintSettings.hasPermissions(activity, locationPermissions);
    needShowWriteRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_EXTERNAL_STORAGE");
    needShowLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, location);
    // Until the permissions are first requested both flags are forced true, so only the missing
    // permissions decide the result.
    if (!AppBean.getInstance().isPermissionRequested()) {
      needShowLocationRationale = true;
      needShowWriteRationale = true;
    }
    // True when a missing permission may get a rationale. For example, on API 28 after the first
    // request, with storage granted and coarse location denied but no rationale flagged, it
    // returns false.
    return ((hasNoLocationPermission) && (needShowLocationRationale)) || ((hasNoWritePermission) && (needShowWriteRationale));
  }
}
