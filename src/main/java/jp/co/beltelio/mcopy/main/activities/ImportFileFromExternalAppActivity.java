/*
 * Entry screen for content shared in from other apps. A recreated instance finishes at once.
 * Otherwise it checks read access to external storage before showing its layout. Without that
 * access it opens the permission error screen, marked as coming from a share and titled for
 * importing shared files, and closes itself.
 */
package jp.co.beltelio.mcopy.main.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.model.PrintSettings;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.help.activities.TalrovelPermissionErrorActivity;

public class ImportFileFromExternalAppActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null)
		{
			finish();
			return;
		}
		
		boolean hasExternalReadPermission = PrintSettings.hasPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
		if(hasExternalReadPermission == false)
		{
			Intent intent = new Intent(this, TalrovelPermissionErrorActivity.class);
			intent.putExtra("KEY_INTENT_FROM", "KEY_INTENT_FROM_SHARE");
	        intent.putExtra("KEY_INTENT_TITLE", getResources().getString(R.string.title_import_shared_files));
			startActivity(intent);
	        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
			finish();
		}
		else
		{
			setContentView(R.layout.activity_import_file_from_external_app);
		}
	}
}
