/*
 * Main menu that routes each button to another screen. The three print buttons record their
 * service type on the shared AppBean and open either the imported file list or the file choice
 * screen. The scan, help and settings entries open their own screens. Every launch uses the same
 * right-to-left slide animation, and because the menu never finishes itself it stays on the back
 * stack underneath.
 */
package jp.co.beltelio.mcopy.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import app.ui.base.BaseTouchDisableActivity;
import app.util.AppLog;
import app.util.FileHelper;

import java.io.File;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.HelpType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.help.activities.TalrovelHowToUseActivity;
import jp.co.beltelio.mcopy.help.activities.TalrovelShowHowToUseActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.scan.activities.TalrovelScanFileListActivity;
import jp.co.beltelio.mcopy.setting.activities.TalrovelSettingScreenActivity;

public class TalrovelMainMenuActivity extends BaseTouchDisableActivity
{
	/**
	 * Log tag passed to AppLog for each debug message from this screen.
	 */
	public static final String TAG = AppLog.formatTag(TalrovelMainMenuActivity.class.getSimpleName());
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talrovel_main_menu);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed() 
	{
		AppLog.logDebug(TAG, "onBackPressed");
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		AppLog.logDebug(TAG, "onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.talrovel_menu_main, menu);
		return true;
	}
	
	/**
	 * The service type is stored on AppBean first, and then the directory AppBean reports as
	 * current is checked. If anything is in that directory tree, the user goes to the imported
	 * file list; if it is empty, the user goes to the file choice screen. The intent is only
	 * returned, so onClick stays in charge of launching it and setting the animation.
	 */
	public final Intent createServiceIntent(ServiceType type)
	{
		AppBean.getInstance().setServiceType(type);
		boolean isPrintDirEmpty = FileHelper.isDirectoryTreeEmpty(new File(AppBean.getInstance().getCurrentDir()));
		Intent intent;
		if(isPrintDirEmpty == false)
		{
			intent = new Intent(this, TalrovelImportedFileListActivity.class);
		}
		else
		{
			intent = new Intent(this, TalrovelFileChoiceModeActivity.class);
		}
		return intent;
	}

	@Override
	public void onClick(View view) 
	{
		AppLog.logDebug(TAG, "onClick");
		// A null view returns before the base class click handler sees it.
		if(view == null)
		{
			return;
		}

		super.onClick(view);
		
		Intent intent = null;

		switch (view.getId())
		{
			case R.id.buttonPlainPaperPrint:
				intent = createServiceIntent(ServiceType.PLAIN_PAPER_PRINT);
				break;
			case R.id.buttonPostCardPrint:
				intent = createServiceIntent(ServiceType.POSTCARD_PRINT);
				break;
			case R.id.buttonPhotoPrint:
				intent = createServiceIntent(ServiceType.PHOTO_PRINT);
				break;
			case R.id.my_files_entrance_button:
				// The scan entry sets its service type directly and always opens the scan file
				// list, without the directory check the print buttons use.
				AppBean.getInstance().setServiceType(ServiceType.SCAN);
				intent = new Intent(getApplicationContext(), TalrovelScanFileListActivity.class);
				break;
			case R.id.how_to_use_button:
				intent = new Intent(getApplicationContext(), TalrovelHowToUseActivity.class);
				break;
			case R.id.what_is_migrate_scanned_file_button:
				intent = new Intent(getApplicationContext(), TalrovelShowHowToUseActivity.class);
				intent.putExtra("HELP_TYPE", HelpType.MIGRATE_SCANNED_FILE_HELP);
				break;
			default:
				break;				
		}
		
		// IDs with no matching case leave the intent null, so no screen is started.
		if(intent != null)
		{
			startActivity(intent);
			overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		AppLog.logDebug(TAG, "onOptionsItemSelected");
		switch (item.getItemId())
		{	
			// Only the settings item is handled here; every other item falls through to the base
			// class.
			case R.id.action_settings:
				Intent intent = new Intent(getApplicationContext(), TalrovelSettingScreenActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}	
}
